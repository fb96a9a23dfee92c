/*
 * Creates topic sessions through the inherited _createSession with the _TOPIC_ kind and forwards
 * connection-consumer requests straight to the base class. Each instance is built from a
 * TibjmsUFOxCF, an underlying Connection and the user credentials, all handed to
 * TibjmsUFOConnection.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionConsumer;
import jakarta.jms.JMSException;
import jakarta.jms.ServerSessionPool;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicSession;

public class TibjmsUFOTopicConnection extends TibjmsUFOConnection
    implements TopicConnection
{
    TibjmsUFOTopicConnection(
	    TibjmsUFOxCF cf,
            Connection    connection, 
	    String	    userName,
	    String	    password)
    {
	super(cf, connection,userName,password);
    }

    public TopicSession createTopicSession(
	    boolean transacted, int acknowledgeMode) throws JMSException
    {	
	// The cast relies on _createSession returning a TopicSession when it is given _TOPIC_.
	return (TopicSession)(_createSession(
	    _TOPIC_, transacted, acknowledgeMode));
    }	

    public ConnectionConsumer createConnectionConsumer(
	    Topic topic,
	    String messageSelector,
	    ServerSessionPool sessionPool,
	    int maxMessages) throws JMSException
    {
	return super.createConnectionConsumer(
	    topic, messageSelector, sessionPool, maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(
        Topic topic, 
	String subscriptionName,
        String messageSelector, 
	ServerSessionPool sessionPool, 
	int maxMessages) throws JMSException
    {
	// The durable variant adds the subscription name and otherwise forwards in the same way.
	return super.createDurableConnectionConsumer(
	topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }

}
