/*
 * Wraps an underlying temporary queue so that deleting it and reading its name go through the
 * owning connection wrapper. Each operation brackets its work between waitForValidConnection and
 * finishUsingConnection and passes errors to onJMSException. A private lock guards the connection
 * reference and the wrapped destination. Once delete clears the connection, later name lookups
 * fail.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;

import jakarta.jms.JMSException;
import jakarta.jms.TemporaryQueue;

class TibjmsUFOTemporaryQueue extends TibjmsUFOQueue 
    implements TemporaryQueue 
{
    private static final long serialVersionUID = 1L;
    
    private TibjmsUFOConnection _connection = null;
    private TibjmsUFOSession _session = null;

    private Object _lock = new Object();

    /**
     * Throws once delete has cleared the connection, so a deleted queue rejects any later name
     * lookup.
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

    TibjmsUFOTemporaryQueue(
	    TibjmsUFOConnection connection,
	    TibjmsUFOSession session,
	    TibjmsQueue queue)
	throws JMSException
    {
	super(queue);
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
	// A repeat delete sees a null connection and does nothing.
	if (conn != null)
	{
	    conn.waitForValidConnection(true);
	    TibjmsUFOSession session = null;
	    TibjmsQueue queue = null;
	    try 
	    {
		synchronized(_lock)
		{
		    queue = (TibjmsQueue)_destination;
		    session = _session;
		}
		if (queue != null)
		{
		    ((TemporaryQueue)queue).delete();
		}
	    }
	    catch (JMSException jmsE)
	    {
		// Errors are handed to the connection rather than rethrown, so delete still returns
		// normally.
		conn.onJMSException(jmsE);
	    }
	    finally
	    {
		// Runs on success or failure, so the session always drops this queue and the connection
		// use begun above is always ended.
		session.unregisterTempDestination(this);
		conn.finishUsingConnection();
	    }
	    synchronized(_lock)
	    {
		_connection = null;
	    }
	}
    }

    public String getQueueName() throws JMSException
    {
	// Retries until a name is returned; each pass rechecks that the queue was not deleted
	// meanwhile.
	while(true) 
	{
	    TibjmsQueue queue = null;
	    TibjmsUFOConnection conn = null;
	    conn = _getConnection();
	    conn.waitForValidConnection(true);
	    try 
	    { 
		synchronized(_lock)
		{
		    queue = (TibjmsQueue)_destination;
		}
		if (queue != null)
		{
		    return queue.getQueueName();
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
	    // Reached after an error or a null destination; pauses before the next attempt.
	    TibjmsUFOxUtil.sleepOnRecovery();
	}
    }
}
