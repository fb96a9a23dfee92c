/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsTopic, which is not served:
 * a plain topic name (see TibjmsDestination).
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Topic;

public class TibjmsTopic extends TibjmsDestination implements Topic
{
    private static final long serialVersionUID = 1L;

    public TibjmsTopic(String name, String server)
    {
        super(name, server);
    }

    public String getTopicName() throws JMSException
    {
        return getAddress();
    }
}
