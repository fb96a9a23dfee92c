package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * UFO queue destination. The name is kept as the address in TibjmsUFODestination.
 */
public class
TibjmsUFOQueue extends TibjmsUFODestination implements Queue, Cloneable
{
	private static final long	serialVersionUID = -6673022074432058563L;

	/** Bare creation, without setting mandatory fields */
	public
	TibjmsUFOQueue ()
	{
		// Name and server are both null until setAddress or other setters fill them.
		super._initializeDestination (null, null);
	}

	public
	TibjmsUFOQueue (String name)
	{
		super._initializeDestination (name, null);
	}

	/*
	 * String name - Queue or Topic name
	 * String server - server host:port or host only when running the server
	 * on the default port or the list of servers, separated by commas:
	 * host:port,host2:port,...
	 */
	public
	TibjmsUFOQueue (String name, String server)
	{
		super._initializeDestination (name, server);
	}


	public
	TibjmsUFOQueue (TibjmsQueue q)
	{
		super (q);
	}

	public Object
	clone  () throws CloneNotSupportedException
	{
		return super.clone ();
	}

	/**
	 * @return String
	 * @throws javax.jms.JMSException
	 * @see javax.jms.Queue#getQueueName()
	 */
	public String
	getQueueName () throws JMSException
	{
		// The queue name is the destination address.
		return getAddress ();
	}

	@Override
	/**
	 * @return String
	 */
	public String
	getAddress ()
	{
		return super.getAddress ();
	}

	@Override
	/**
	 * @param value String
	 */
	public void
	setAddress (String value) throws JMSException
	{
		super.setAddress (value);
	}
}
