/*
 * Queue-typed form of TibjmsUFOConnection with no state of its own: it forwards to the inherited
 * connection logic and passes the _QUEUE_ kind to _createSession, so the result can be returned as
 * a QueueSession.
 */
package com.tibco.tibems.ufo;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class TibjmsUFOQueueConnection extends TibjmsUFOConnection
    implements QueueConnection
{
    TibjmsUFOQueueConnection(
	    TibjmsUFOxCF cf,
            Connection    connection,
	    String	    userName,
	    String	    password)
    {
	super(cf, connection,userName,password);
    }

    public QueueSession createQueueSession(
	    boolean transacted, int acknowledgeMode) throws JMSException
    {
	return (QueueSession)(_createSession(
	    _QUEUE_, transacted, acknowledgeMode));
    }

    public ConnectionConsumer createConnectionConsumer(
	    Queue queue,
	    String messageSelector,
	    ServerSessionPool sessionPool,
	    int maxMessages) throws JMSException
    {
	// Narrows the destination parameter to Queue, as QueueConnection requires; the parent does the
	// work.
	return super.createConnectionConsumer(
	    queue, messageSelector, sessionPool, maxMessages);
    }
}
