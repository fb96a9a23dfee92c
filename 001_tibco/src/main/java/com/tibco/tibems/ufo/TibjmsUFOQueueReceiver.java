/*
 * Wraps a MessageConsumer as a QueueReceiver by passing it through the shared consumer base class,
 * and answers getQueue through that base's _invoke dispatch.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Queue;
import jakarta.jms.QueueReceiver;

class TibjmsUFOQueueReceiver extends TibjmsUFOMessageConsumer implements QueueReceiver
{

    TibjmsUFOQueueReceiver(
	    TibjmsUFOConnection	    connection,
	    TibjmsUFOSession    session,
	    MessageConsumer c,
	    TibjmsUFODestination    destination,
	    String messageSelector,
	    boolean		    noLocal)
    {
	// The base constructor's last two parameters are always filled with null and false for queue
	// receivers.
	super(connection, session, c, destination, messageSelector, noLocal, null,false);
    }

    public Queue getQueue() throws JMSException
    {
	// The cast assumes _invoke returns a Queue for _GETQUEUE_.
	return  (Queue)_invoke(_GETQUEUE_);
    }

}
