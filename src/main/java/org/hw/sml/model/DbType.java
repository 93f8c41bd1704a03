package org.hw.sml.model;

public enum DbType {
	oracle, mysql, postgresql
}
