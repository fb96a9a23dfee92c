/*
 * Adds the queue-typed QueueSender calls to the UFO message producer: getQueue casts the
 * producer's _invoke result for _GETQUEUE_, and the two queue sends are routed into the producer's
 * inherited Destination sends.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;

class
TibjmsUFOQueueSender extends TibjmsUFOMessageProducer implements QueueSender
{
	TibjmsUFOQueueSender (TibjmsUFOConnection conn, TibjmsUFOSession session,
		MessageProducer producer, TibjmsUFODestination dest)
	{
		super (conn, session, producer, dest);
	}

	/**
	 * @see javax.jms.QueueSender#getQueue()
	 */
	public Queue
	getQueue () throws JMSException {
		return (Queue)_invoke (_GETQUEUE_);
	}

	/**
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message)
	 */
	public void
	send (Queue queue, Message message) throws JMSException {
		// The cast selects the inherited Destination overload; without it, the call would resolve
		// to this same method and recurse until the stack overflows.
		send ((javax.jms.Destination)queue, message);
	}

	/**
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message, int, int, long)
	 */
	public void
	send (Queue queue, Message message, int deliveryMode, int priority,
		long timeToLive) throws JMSException {
		send ((javax.jms.Destination)queue, message, deliveryMode, priority, timeToLive);
	}
}
