/*
 * The queue form of the UFO connection factory. Every constructor hands a URL, client id and
 * properties, each possibly null, to _initializeConnectionFactory. Both create methods call
 * _createConnection and cast the result to QueueConnection. Externalizable serialization and clone
 * delegate to the superclass.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class
TibjmsUFOQueueConnectionFactory extends TibjmsUFOConnectionFactory
	implements QueueConnectionFactory, Externalizable
{
	private static final long	serialVersionUID = 1L;

	public
	TibjmsUFOQueueConnectionFactory ()
	{
		_initializeConnectionFactory (null, null, null);
	}

	public
	TibjmsUFOQueueConnectionFactory (String serverUrl)
	{
		_initializeConnectionFactory (serverUrl, null, null);
	}

	public
	TibjmsUFOQueueConnectionFactory (String serverUrl, String clientID)
	{
		_initializeConnectionFactory (serverUrl, clientID, null);
	}

	public
	TibjmsUFOQueueConnectionFactory (String serverUrl, String clientID, Map properties)
	{
		_initializeConnectionFactory (serverUrl, clientID, properties);
	}

	/**
	 * Copies the URL, client id and properties of an existing factory. A null factory is rejected
	 * with JMSException.
	 */
	public
	TibjmsUFOQueueConnectionFactory (TibjmsQueueConnectionFactory factory)
		throws JMSException
	{
		if (factory == null)
			throw new JMSException ("null parameter");
		_initializeConnectionFactory (factory.getUrl(), 
			factory.getClientID (), factory.getProperties ());
	}

	public Object
	clone  () throws CloneNotSupportedException
	{
		return super.clone ();
	}

	/**
	 * @return QueueConnection
	 * @throws javax.jms.JMSException
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection()
	 */
	public QueueConnection
	createQueueConnection () throws JMSException
	{
		// Passing null credentials leaves the choice of user and password to _createConnection.
		return (QueueConnection)_createConnection (null, null);
	}

	/**
	 * @param userName String
	 * @param passwd String
	 * @return QueueConnection
	 * @throws javax.jms.JMSException
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection(String, String)
	 */
	public QueueConnection
	createQueueConnection (String userName, String passwd)
		throws JMSException
	{
		return (QueueConnection)_createConnection (userName, passwd);
	}

	public void
	writeExternal  (ObjectOutput out)
		throws IOException
	{
		super.writeExternal (out);
	}

	public void
	readExternal  (ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		super.readExternal (in);
	}
}
