/*
 * Stand-in for the temporary queues of TIBCO EMS's client library, which is not
 * served: a TibjmsQueue naming an ActiveMQ Classic temporary queue.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class TibjmsTemporaryQueue extends TibjmsQueue implements TemporaryQueue
{
    private static final long serialVersionUID = 1L;

    private final transient TemporaryQueue _queue;

    TibjmsTemporaryQueue(TemporaryQueue queue) throws JMSException
    {
        super(queue.getQueueName(), null);
        _queue = queue;
    }

    public void delete() throws JMSException
    {
        _queue.delete();
    }
}
