/*
 * Wraps an underlying temporary topic so that deleting it and reading its name go through the
 * owning connection wrapper. Each operation runs between waitForValidConnection and
 * finishUsingConnection, and JMS errors go to onJMSException instead of the caller. A private lock
 * guards the connection reference and the wrapped destination. Once delete clears the connection,
 * getTopicName throws.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import jakarta.jms.JMSException;
import jakarta.jms.TemporaryTopic;

class TibjmsUFOTemporaryTopic extends TibjmsUFOTopic 
    implements TemporaryTopic 
{
    private static final long serialVersionUID = 1L;
    
    private TibjmsUFOConnection _connection = null;
    private TibjmsUFOSession _session = null;

    private Object _lock = new Object();

    /**
     * Fails with "Destination deleted" after delete has nulled the connection.
     */
    protected TibjmsUFOConnection _getConnection() throws JMSException
    {
	synchronized(_lock)
	{
	    if (_connection == null)
	    {
		throw new JMSException("Destination deleted");
	    }
	    return _connection;
	}
    }

    TibjmsUFOTemporaryTopic(
	    TibjmsUFOConnection connection,
	    TibjmsUFOSession session,
	    TibjmsTopic topic)
	throws JMSException
    {
	super(topic);
	_connection = connection;
	_session = session;
    }

    public Object clone() throws CloneNotSupportedException
    {
	throw new CloneNotSupportedException();
    }

    public void delete() throws JMSException 
    {
	TibjmsUFOConnection conn = null;
	synchronized(_lock)
	{
	    conn = _connection;
	}
	// A null connection means the topic was already deleted, so the call is a no-op.
	if (conn != null)
	{
	    conn.waitForValidConnection(true);
	    TibjmsTopic topic = null;
	    TibjmsUFOSession session = null;
	    try 
	    {
		synchronized(_lock)
		{
		    topic = (TibjmsTopic)_destination;
		    session = _session;
		}
		if (topic != null)
		{
		    ((TemporaryTopic)topic).delete();
		}
	    }
	    catch (JMSException jmsE)
	    {
		// Swallowed here after being reported to the connection; delete does not rethrow it.
		conn.onJMSException(jmsE);
	    }
	    finally
	    {
		// Always unregisters from the session and ends the connection use, even when the
		// underlying delete failed.
		session.unregisterTempDestination(this);
		conn.finishUsingConnection();
	    }
	    synchronized(_lock)
	    {
		// Cleared last, after unregistering, so later calls on this topic are rejected.
		_connection = null;
	    }
	}
    }

    public String getTopicName() throws JMSException
    {
	// Loops until the wrapped topic yields a name, sleeping between failed attempts.
	while(true) 
	{
	    TibjmsTopic topic = null;
	    TibjmsUFOConnection conn = null;
	    conn = _getConnection();
	    conn.waitForValidConnection(true);
	    try 
	    { 
		synchronized(_lock)
		{
		    topic = (TibjmsTopic)_destination;
		}
		if (topic != null)
		{
		    return topic.getTopicName();
		}
	    }
	    catch (JMSException jmsE)
	    {
		conn.onJMSException(jmsE);
	    }
	    finally
	    {
		conn.finishUsingConnection();
	    }
	    TibjmsUFOxUtil.sleepOnRecovery();
	}
    }
}
