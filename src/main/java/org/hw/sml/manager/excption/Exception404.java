package org.hw.sml.manager.excption;

/**
 * answered with http 404
 */
public class Exception404 extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Exception404(String message) {
		super(message);
	}
}
