/*
 * Maps each TopicSession factory method onto helpers inherited from TibjmsUFOSession. Subscribers
 * come from _createConsumer with the _TOPIC_ kind, publishers from _createProducer, and topics and
 * durable subscribers from the base methods of the same name. unsubscribe always throws.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import jakarta.jms.TopicPublisher;
import jakarta.jms.TopicSession;
import jakarta.jms.TopicSubscriber;

class TibjmsUFOTopicSession extends TibjmsUFOSession implements TopicSession
{
    TibjmsUFOTopicSession(
	  TibjmsUFOConnection	connection,
          Session		session, 
	  boolean		transacted, 
	  int			acknowledgeMode)
    {
	super(connection, session, transacted, acknowledgeMode);
    }

    public Topic createTopic(String topicName) throws JMSException
    {
	return super.createTopic(topicName);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException 
    {
	// The one-argument form passes a null selector and noLocal false. In both overloads the
	// trailing null and false are fixed.
	return (TopicSubscriber)
	    _createConsumer(_TOPIC_, topic, 
		    null, false, null,false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
   	boolean noLocal) throws JMSException
    {
	return (TopicSubscriber)
	    _createConsumer(_TOPIC_, topic, 
		    messageSelector, noLocal, null,false);
    }

    public TopicSubscriber createDurableSubscriber(
	Topic topic, String name) throws JMSException
    {
	// Durable subscribers are left entirely to the base session, unlike plain subscribers, which
	// go through _createConsumer here.
	return super.createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(
	    Topic topic, String name, 
	    String messageSelector, boolean noLocal) throws JMSException
    {
	return super.createDurableSubscriber(topic, name, messageSelector,noLocal);
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException 
    {
	return (TopicPublisher)_createProducer(topic);
    }

    public void unsubscribe(String name) throws JMSException 
    {
	// Removing a durable subscription by name is refused outright, so durable state cannot be
	// cleared through this session.
	throw new JMSException("unsubscribe a durable subscriber is not supported");
    }
}
