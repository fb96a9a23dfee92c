package com.tibco.tibems.qin;

/**
 * TIBQIN base exception that other TIBQIN exceptions derive from.
 *
 */
public class TibQinException extends Exception {

	private static final long serialVersionUID = 8879415693677595097L;

	/**
	 * Construct a new instance of this exception.
	 */
	public
	TibQinException() {
		super();
	}

	/**
	 * Construct a new instance of this exception.
	 * @param message reason for the exception.
	 */
	public TibQinException(String message) { 
		super(message);
	}

	/**
	 * Construct a new instance of this exception.
	 * @param message reason for the exception.
	 * @param cause nested exception that caused this one.
	 */
	public TibQinException(String message, Throwable cause) { 
		super(message, cause);
	}

	/**
	 * Construct a new instance of this exception.
	 * @param cause nested exception that caused this one.
	 */
	public TibQinException(Throwable cause) { 
		super(cause);
	}
}
