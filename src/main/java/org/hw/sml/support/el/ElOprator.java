/*
 * Pairs each word operator, such as gt, with the symbol it stands for, such as >; both are public
 * final fields.
 */
package org.hw.sml.support.el;

/**
 * word operators and the script operators that stand for them
 */
public enum ElOprator {
	and("and", "&&"), or("or", "||"), eq("eq", "=="), ne("ne", "!="), gt("gt", ">"), ge("ge", ">="), lt("lt", "<"), le("le", "<=");

	public final String name;
	public final String op;

	ElOprator(String name, String op) {
		this.name = name;
		this.op = op;
	}
}
