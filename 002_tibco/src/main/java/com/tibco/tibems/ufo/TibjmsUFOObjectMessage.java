/*
 * Exposes a JMS ObjectMessage through the UFO message wrapper. Object access, clearBody and
 * toString all forward to the inherited _message field, cast to ObjectMessage.
 */
package com.tibco.tibems.ufo;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class
TibjmsUFOObjectMessage extends TibjmsUFOMessage
	implements ObjectMessage, Serializable, Cloneable
{
	private static final long	serialVersionUID = 7545051010162401998L;

	TibjmsUFOObjectMessage (TibjmsUFOConnection conn, ObjectMessage msg)
	{
		super (conn, msg);
	}

	public Object
	clone ()
	{
		return super.clone ();
	}

	/**
	 * @return Serializable
	 * @throws javax.jms.JMSException
	 * @see javax.jms.ObjectMessage#getObject()
	 */
	public Serializable getObject () throws JMSException {
		// The cast relies on the ObjectMessage passed to the constructor still being the wrapped
		// message. The call is not made through any connection wait.
		return ((ObjectMessage)_message).getObject ();
	}

	/**
	 * @param object
	 * @throws javax.jms.JMSException
	 * @see javax.jms.ObjectMessage#setObject(java.io.Serializable)
	 */
	public void setObject (Serializable object) throws JMSException {
		((ObjectMessage)_message).setObject (object);
	}

	/**
	 * @throws javax.jms.JMSException
	 * @see javax.jms.Message#clearBody()
	 */
	public void clearBody () throws JMSException {
		((ObjectMessage)_message).clearBody ();
	}

	@Override
	public String
	toString ()
	{
		return ((ObjectMessage)_message).toString ();
	}
}
