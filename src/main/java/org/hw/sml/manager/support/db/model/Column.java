/*
 * Holds per-column metadata (nullability, default value, constraint type) on top of the inherited
 * table fields, and derives a date/time check and a 0/1 nullability flag from these strings.
 */
package org.hw.sml.manager.support.db.model;

import java.util.Arrays;

public class Column extends Table {
	private String nullable;
	private String default_value;
	private String constraint_type;
	public String getNullable() {
		return nullable;
	}
	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
	/**
	 * Case-insensitive substring test on the inherited type, so "TIMESTAMP" or "datetime" yield
	 * true; a null type yields false.
	 */
	public boolean datetype() {
		if(getType() != null && (getType().toLowerCase().contains("time") || getType().toLowerCase().contains("date")))
			return true;
		return false;
	}

	/**
	 * "y", "Yes", "1" or "true" in any case map to 1; null or any other text, such as "N", gives
	 * 0.
	 */
	public int nullable(){
		if(nullable != null && Arrays.asList("Y","YES","1","TRUE").contains(nullable.toUpperCase()))
			return 1;
		return 0;
	}
	public String getDefault_value() {
		
		// Trimmed on read, so a stored " 0 " comes back as "0"; null passes through unchanged.
		if(default_value != null)
			return default_value.trim();
		return default_value;
	}
	public void setDefault_value(String default_value) {
		
		this.default_value = default_value;
	}
	
	public String getConstraint_type() {
		return constraint_type;
	}
	public void setConstraint_type(String constraint_type) {
		this.constraint_type = constraint_type;
	}
	
}
