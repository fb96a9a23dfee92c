/*
 * Maps each QueueSession factory method onto generic helpers inherited from TibjmsUFOSession:
 * browsers through _createBrowser, receivers through _createConsumer with the _QUEUE_ kind, and
 * senders through _createProducer. Each result is then cast to the matching queue interface.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.QueueReceiver;
import jakarta.jms.QueueSender;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;

class TibjmsUFOQueueSession extends TibjmsUFOSession implements QueueSession
{
    TibjmsUFOQueueSession(
	  TibjmsUFOConnection	connection,
          Session		session, 
	  boolean		transacted, 
	  int			acknowledgeMode) 
    {
	super(connection, session, transacted, acknowledgeMode);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException 
    {
	// A null selector gives a browser with no message selector, the same as calling the
	// two-argument overload with null.
	return _createBrowser(queue, null);
    }

    public QueueBrowser createBrowser(
	    Queue queue, String messageSelector) throws JMSException
    {
	return _createBrowser(queue, messageSelector);
    }

    public Queue createQueue(String queueName) throws JMSException
    {
	return super.createQueue(queueName);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
	// Only the selector differs between the two receiver overloads; noLocal is always false here,
	// and the trailing null and false are fixed.
	return ((QueueReceiver)
	    _createConsumer(_QUEUE_, queue, 
		null, false, null,false));
    }

    public QueueReceiver createReceiver(
	    Queue queue, String messageSelector) throws JMSException 
    {
	return ((QueueReceiver)
	    _createConsumer(_QUEUE_, queue, 
		messageSelector, false, null,false));
    }

    public QueueSender createSender(Queue queue) throws JMSException 
    {
	return (QueueSender)_createProducer(queue);
    }

}
