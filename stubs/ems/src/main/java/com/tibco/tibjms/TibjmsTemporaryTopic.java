/*
 * Stand-in for the temporary topics of TIBCO EMS's client library, which is not
 * served: a TibjmsTopic naming an ActiveMQ Classic temporary topic.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class TibjmsTemporaryTopic extends TibjmsTopic implements TemporaryTopic
{
    private static final long serialVersionUID = 1L;

    private final transient TemporaryTopic _topic;

    TibjmsTemporaryTopic(TemporaryTopic topic) throws JMSException
    {
        super(topic.getTopicName(), null);
        _topic = topic;
    }

    public void delete() throws JMSException
    {
        _topic.delete();
    }
}
