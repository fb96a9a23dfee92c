/*
 * A queue receiver built on the UFO consumer wrapper. It passes null and false for the
 * constructor's last two arguments, and getQueue goes through the inherited _invoke retry path.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

class
TibjmsUFOQueueReceiver extends TibjmsUFOMessageConsumer implements QueueReceiver
{
	TibjmsUFOQueueReceiver (TibjmsUFOConnection conn, TibjmsUFOSession session, 
		MessageConsumer consumer, TibjmsUFODestination dest,
		String msgSelector, boolean noLocal)
	{
		super (conn, session, consumer, dest, msgSelector, noLocal,	null, false);
	}

	/**
	 * @return queue
	 * @throws javax.jms.JMSException
	 * @see QueueReceiver#getQueue()
	 */
	public Queue getQueue () throws JMSException {
		return (Queue)_invoke (_GETQUEUE_);

	}
}
