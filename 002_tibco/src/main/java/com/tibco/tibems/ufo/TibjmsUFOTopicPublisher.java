/*
 * Adds the topic-typed TopicPublisher calls to the UFO message producer: getTopic casts the
 * producer's _invoke result for _GETTOPIC_, and each publish form is the inherited send with the
 * same arguments, so publishing and sending share one path.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

class
TibjmsUFOTopicPublisher extends TibjmsUFOMessageProducer implements TopicPublisher
{
	TibjmsUFOTopicPublisher (TibjmsUFOConnection conn, TibjmsUFOSession session,
		MessageProducer producer, TibjmsUFODestination dest)
	{
		super (conn, session, producer, dest);
	}

	/**
	 * @see javax.jms.TopicPublisher#getTopic()
	 */
	public Topic
	getTopic () throws JMSException {
		return (Topic)_invoke (_GETTOPIC_);
	}

	/**
	 * @see javax.jms.TopicPublisher#publish(javax.jms.Message)
	 */
	public void
	publish (Message message) throws JMSException {
		send (message);
	}

	/**
	 * @see javax.jms.TopicPublisher#publish(javax.jms.Message, int, int, long)
	 */
	public void
	publish (Message message, int deliveryMode, int priority,
		long timeToLive) throws JMSException {
		send (message, deliveryMode, priority, timeToLive);
	}

	/**
	 * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message)
	 */
	public void
	publish (Topic topic, Message message) throws JMSException {
		// Unlike the queue sender, no cast is needed here: this class declares no send taking a
		// Topic, so the call cannot land back on a publish method.
		send (topic, message);
	}

	/**
	 * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message, int, int, long)
	 */
	public void
	publish (Topic topic, Message message, int deliveryMode, int priority,
		long timeToLive) throws JMSException {
		send (topic, message, deliveryMode, priority, timeToLive);
	}
}
