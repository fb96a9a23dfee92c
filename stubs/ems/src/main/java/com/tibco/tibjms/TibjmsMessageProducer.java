/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsMessageProducer, which is not
 * served: an ActiveMQ Classic producer that does the JMS 2.0 delivery delay with
 * ActiveMQ's scheduler, and the sends with a CompletionListener with ActiveMQ's
 * asynchronous sends.
 */
package com.tibco.tibjms;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.AsyncCallback;
import org.apache.activemq.ScheduledMessage;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ProducerId;

public class TibjmsMessageProducer extends ActiveMQMessageProducer
{
    private long _deliveryDelay = 0;

    protected TibjmsMessageProducer(ActiveMQSession session, ProducerId producerId,
                                    ActiveMQDestination destination, int sendTimeout) throws JMSException
    {
        super(session, producerId, destination, sendTimeout);
    }

    @Override
    public void setDeliveryDelay(long deliveryDelay) throws JMSException
    {
        checkClosed();
        _deliveryDelay = deliveryDelay;
    }

    @Override
    public long getDeliveryDelay() throws JMSException
    {
        checkClosed();
        return _deliveryDelay;
    }

    /** Every send ends here: the server's scheduler holds the message for the delay. */
    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
                     boolean disableMessageID, boolean disableMessageTimestamp, AsyncCallback onComplete)
        throws JMSException
    {
        // The delay travels as an ActiveMQ scheduling property set on the caller's own message
        // object, where EMS sets no such property; the property stays on that object after the
        // send, so resending it through a producer with no delay still delays it.
        if (_deliveryDelay > 0)
            message.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, _deliveryDelay);
        super.send(destination, message, deliveryMode, priority, timeToLive,
                   disableMessageID, disableMessageTimestamp, onComplete);
    }

    @Override
    public void send(Message message, CompletionListener listener) throws JMSException
    {
        send(message, _callback(message, listener));
    }

    @Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive,
                     CompletionListener listener) throws JMSException
    {
        send(message, deliveryMode, priority, timeToLive, _callback(message, listener));
    }

    @Override
    public void send(Destination destination, Message message, CompletionListener listener) throws JMSException
    {
        send(destination, message, _callback(message, listener));
    }

    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
                     CompletionListener listener) throws JMSException
    {
        send(destination, message, deliveryMode, priority, timeToLive, _callback(message, listener));
    }

    private static AsyncCallback _callback(Message message, CompletionListener listener)
    {
        return new AsyncCallback()
        {
            public void onSuccess()
            {
                listener.onCompletion(message);
            }

            public void onException(JMSException e)
            {
                listener.onException(message, e);
            }
        };
    }
}
