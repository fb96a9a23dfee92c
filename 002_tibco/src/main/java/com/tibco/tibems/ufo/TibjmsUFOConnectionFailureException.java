package com.tibco.tibems.ufo;

/**
 * Exception signalling a failure of a fault-tolerant connection.
 */

public class TibjmsUFOConnectionFailureException extends javax.jms.JMSException
{
	private static final long serialVersionUID = -4661688544277537722L;

	/**
	 * Construct an exception with a string describing its reason.
	 *
	 * @param reason
	 *            Description of the exception.
	 */
	TibjmsUFOConnectionFailureException(String reason)
	{
		super(reason);
	}

	/**
	 * Construct an exception with a string describing its reason, and a string
	 * indicating its error code.
	 *
	 * @param reason
	 *            Description of the exception.
	 * @param errorCode
	 *            error code.
	 */
	TibjmsUFOConnectionFailureException(String reason, String errorCode)
	{
		super(reason, errorCode);
	}
}
