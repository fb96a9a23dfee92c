/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsQueue, which is not served:
 * a plain queue name (see TibjmsDestination).
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class TibjmsQueue extends TibjmsDestination implements Queue
{
    private static final long serialVersionUID = 1L;

    public TibjmsQueue(String name, String server)
    {
        super(name, server);
    }

    public String getQueueName() throws JMSException
    {
        return getAddress();
    }
}
