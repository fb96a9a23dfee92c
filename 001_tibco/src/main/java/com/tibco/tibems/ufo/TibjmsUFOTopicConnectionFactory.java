/*
 * Every constructor calls _initializeConnectionFactory with a URL, a client ID and a property map,
 * passing null for any that are not supplied. Topic connections come from the inherited
 * _createConnection and are cast to TopicConnection. Externalization is delegated entirely to the
 * base class.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import jakarta.jms.JMSException;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class TibjmsUFOTopicConnectionFactory extends TibjmsUFOConnectionFactory
    implements TopicConnectionFactory, Externalizable
{

    private static final long serialVersionUID = 1L;

    public TibjmsUFOTopicConnectionFactory()
    {
	super();
	_initializeConnectionFactory(null, null, null);
    }

    public TibjmsUFOTopicConnectionFactory(String url)
    {
	super();
	_initializeConnectionFactory(url, null, null);
    }

    public TibjmsUFOTopicConnectionFactory(String url, String clientID)
    {
	super();
	_initializeConnectionFactory(url, clientID, null);
    }

    public TibjmsUFOTopicConnectionFactory(
	    String url, String clientID, Map props)
    {
	super();
	_initializeConnectionFactory(url, clientID, props);
    }

    public TibjmsUFOTopicConnectionFactory(
	    TibjmsTopicConnectionFactory factory) throws JMSException
    {
	super();
	// A null factory is rejected with JMSException before any of its fields are read. Otherwise
	// its URL, client ID and properties are copied.
	if (factory == null)
	{
	    throw new JMSException("null parameter");
	}
	_initializeConnectionFactory(
	    factory.getUrl(), factory.getClientID(), factory.getProperties());
    }

    public Object clone() throws CloneNotSupportedException
    {
	return super.clone();
    }

    // ConnectionFactory methods
    
    public TopicConnection createTopicConnection()
	throws JMSException
    {
	// Passes null user name and password, exactly like calling the two-argument form with nulls.
	return (TopicConnection)(_createConnection(null, null));
    }

    public TopicConnection createTopicConnection(String userName, String password)
	throws JMSException
    {
	return (TopicConnection)(_createConnection(userName, password));
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException 
    {
        // Because the class is Externalizable, deserialization needs the public no-argument
        // constructor above before readExternal can restore the state.
        super.writeExternal(objectOutput);
    }

    public void readExternal(ObjectInput objectInput) 
        throws IOException, ClassNotFoundException 
    {
        super.readExternal(objectInput);
    }
}
