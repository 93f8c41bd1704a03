package org.hw.sml.manager.support.db.driver.mapper.exception;

public class UnSupportException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnSupportException(String message) {
		super(message);
	}
}
