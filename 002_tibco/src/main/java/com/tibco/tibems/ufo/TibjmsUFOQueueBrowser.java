/*
 * Wraps a QueueBrowser and also acts as its own Enumeration, so getEnumeration returns this
 * wrapper and iteration runs through the retry loop in _invoke. Each hasMoreElements and
 * nextElement call waits for a valid connection and asks the current underlying browser for its
 * enumeration. The next message is converted with TibjmsUFOMessage.convertJMSMessage. A
 * JMSException goes to the connection's onJMSException, followed by sleepOnRecovery and another
 * attempt. The queue and selector are kept so they can be read back through getUFOQueue and
 * getUFOMessageSelector, and resetBrowser swaps in a new underlying browser.
 */
package com.tibco.tibems.ufo;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

class
TibjmsUFOQueueBrowser implements QueueBrowser, Enumeration
{
	private QueueBrowser		_browser = null;
	private TibjmsUFOConnection	_connection = null;
	private TibjmsUFOSession	_session = null;
	private Object			_lock = new Object ();
	private TibjmsUFOQueue		_queue = null;
	private String			_msgSelector = null;

	/**
	 * This loop has the same structure as the producer's: wait, fetch the current browser,
	 * dispatch, release in the finally block, then sleep and retry after a JMSException.
	 * NoSuchElementException from the underlying enumeration is unchecked and passes straight
	 * through.
	 */
	private Object
	_invoke  (int method_id, Object... args)
		throws JMSException, NoSuchElementException
	{
		while (true) {
			TibjmsUFOConnection conn = _getConnection ();
			conn.waitForValidConnection (true);
			try {
				QueueBrowser b = _getBrowser ();
				switch (method_id) {
				case _HASMOREELEMENTS_:
					return new Boolean (b.getEnumeration ().hasMoreElements ());
				case _NEXTELEMENT_:
					return TibjmsUFOMessage.convertJMSMessage (
						conn, (Message) ((b.getEnumeration ()).nextElement ()));
				// Returning the wrapper means callers keep iterating through _invoke, so each step
				// picks up the browser most recently set by resetBrowser.
				case _GETENUMERATION_:
					return this;
				case _GETMESSAGESELECTOR_:
					return b.getMessageSelector ();
				// Served from the field, after the wait and the browser check.
				case _GETQUEUE_:
					return _queue;
				default:
					throw new RuntimeException (
						"Invalid QueueBrowser's method: " + method_id);
				}
			} catch (JMSException e) {
				conn.onJMSException (e);
			} finally {
				conn.finishUsingConnection ();
			}
			TibjmsUFOxUtil.sleepOnRecovery ();
		}
	}

	/**
	 * Method ids dispatched by _invoke. They only need to be distinct from one another.
	 */
	private static final int _HASMOREELEMENTS_ = 0;
	private static final int _NEXTELEMENT_ = 1;
	private static final int _GETENUMERATION_ = 2;
	private static final int _GETMESSAGESELECTOR_ = 3;
	private static final int _GETQUEUE_ = 4;

	protected TibjmsUFOConnection
	_getConnection () throws JMSException
	{
		synchronized (_lock) {
			if (_connection == null)
				throw new javax.jms.IllegalStateException ("Producer closed");
			return _connection;
		}
	}

	protected QueueBrowser
	_getBrowser ()
		throws JMSException
	{
		synchronized (_lock) {
			if (_browser == null)
				throw new javax.jms.IllegalStateException ("Browser closed");
			return _browser;
		}
	}

	TibjmsUFOQueueBrowser (TibjmsUFOConnection conn, TibjmsUFOSession session,
		QueueBrowser browser, TibjmsUFOQueue q, String sel)
	{
		_connection = conn;
		_session = session;
		_browser = browser;
		_queue = q;
		_msgSelector = sel;
	}

	TibjmsUFOQueue
	getUFOQueue ()
	{
		return _queue;
	}

	String
	getUFOMessageSelector ()
	{
		return _msgSelector;
	}

	/**
	 * A null browser is rejected. Otherwise the new browser is published under the lock and used
	 * by the next _invoke pass.
	 */
	void
	resetBrowser (QueueBrowser browser)
		throws JMSException
	{
		if (browser == null)
			throw new JMSException ("null parameter");
		synchronized (_lock)
			{ _browser = browser; }
	}

    /**
     * Any exception, including IllegalStateException after close, is reported as no more elements.
     */
    public boolean
    hasMoreElements ()
    {
		try {
			return ((Boolean)_invoke (_HASMOREELEMENTS_)).booleanValue ();
		} catch (Exception e) {
        		return false;
		}
    }

    /**
     * Enumeration allows only unchecked exceptions, so a JMSException becomes
     * NoSuchElementException. The original cause is not attached.
     */
    public Object
    nextElement ()
    	throws NoSuchElementException
    {
		try {
			return _invoke (_NEXTELEMENT_);
		} catch (JMSException e) {
        		throw new NoSuchElementException ();
		}
    }

    /**
     * @throws javax.jms.JMSException
     * @see QueueBrowser#close()
     */
    public void
    close ()
    	throws JMSException
    {
	// Uses the same sequence as the producer's close. A null connection returns at once, a cleared
	// browser only releases the connection, and the finally block always unregisters the wrapper
	// and clears all references.
	TibjmsUFOSession	session = null;
	TibjmsUFOConnection	conn = null;
	QueueBrowser		browser = null;
	synchronized (_lock)
		{ conn = _connection; }
        if (conn == null)
        	return;
        conn.waitForValidConnection (true);
	synchronized (_lock) {
		browser = _browser;
		session = _session;
	}
	if (browser == null) {
		conn.finishUsingConnection ();
		return;
	}
	try {
		browser.close ();
	} catch (JMSException e) {
		conn.onJMSException (e);
	} finally {
		session.unregisterBrowser (this);
		synchronized (_lock) {
			_session = null;
			_browser = null;
			_connection = null;
		}
		conn.finishUsingConnection ();
	}
    }

    /**
     * @throws javax.jms.JMSException
     * @see QueueBrowser#getEnumeration()
     */
    public Enumeration
    getEnumeration ()
    	throws JMSException
    {
        return (Enumeration)_invoke (_GETENUMERATION_);
    }

    /**
     * @throws javax.jms.JMSException
     * @see QueueBrowser#getMessageSelector()
     */
    public String
    getMessageSelector ()
    	throws JMSException
    {
        return (String)_invoke (_GETMESSAGESELECTOR_);
    }

    /**
     * @throws javax.jms.JMSException
     * @see QueueBrowser#getQueue()
     */
    public Queue
    getQueue ()
    	throws JMSException
    {
    	return (Queue)_invoke (_GETQUEUE_);
        }

}
