/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsSession, which is not
 * served: an ActiveMQ Classic session that hands out Tibjms destinations and
 * producers, and makes a shared subscription's consumers on the queue that the
 * server stand-in fills from its topic.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageTransformation;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.SessionId;

public class TibjmsSession extends ActiveMQSession
{
    protected TibjmsSession(ActiveMQConnection connection, SessionId sessionId, int acknowledgeMode,
                            boolean asyncDispatch, boolean sessionAsyncDispatch) throws JMSException
    {
        super(connection, sessionId, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
    }

    @Override
    public Queue createQueue(String queueName) throws JMSException
    {
        checkClosed();
        return new TibjmsQueue(queueName, null);
    }

    @Override
    public Topic createTopic(String topicName) throws JMSException
    {
        checkClosed();
        return new TibjmsTopic(topicName, null);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        return new TibjmsTemporaryQueue(super.createTemporaryQueue());
    }

    @Override
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        return new TibjmsTemporaryTopic(super.createTemporaryTopic());
    }

    @Override
    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        checkClosed();
        return new TibjmsMessageProducer(this, getNextProducerId(),
            ActiveMQMessageTransformation.transformDestination(destination), connection.getSendTimeout());
    }

    @Override
    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
        throws JMSException
    {
        // A shared consumer here is a plain queue consumer: subscription s1 on topic news reads
        // the queue $sys.shared.s1.news, unlike EMS, whose shared consumers attach to a shared
        // subscription on the topic itself.
        return createConsumer(createQueue("$sys.shared." + sharedSubscriptionName + "." + topic.getTopicName()),
                              messageSelector);
    }
}
