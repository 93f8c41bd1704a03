/*
 * Unchecked exception that DefaultSentinel throws when a key's count exceeds waitingLimit; each
 * constructor forwards its arguments to RuntimeException.
 */
package org.hw.sml.support.sentinel;

/**
 * request over limit
 */
public class RequestOverLimitException extends RuntimeException {
	private static final long serialVersionUID = 8057253597083081832L;

	public RequestOverLimitException() {
		super();
	}
	
	public RequestOverLimitException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RequestOverLimitException(String message) {
		super(message);
	}
	
	public RequestOverLimitException(Throwable cause) {
		super(cause);
	}

}
