/*
 * Wraps a provider MessageConsumer so that its receive, listener and selector calls outlive a
 * connection failure. Those calls go through _invoke, which waits for a usable connection and
 * calls the wrapped consumer. On a JMSException, _invoke passes the error to the connection, then
 * sleeps and tries again. The reference fields are read by several threads and guarded by _lock.
 * resetConsumer swaps in a new underlying consumer and re-attaches the listener, while close
 * clears the references so later calls fail with IllegalStateException. Received messages are
 * converted to UFO messages, and in a UFO-transacted session a receipt marks the transaction
 * active.
 */
package com.tibco.tibems.ufo;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;

public class
TibjmsUFOMessageConsumer implements MessageConsumer
{
	/**
	 * The current underlying consumer, replaced by resetConsumer and set to null by close; the
	 * _get methods test it to report "Consumer closed".
	 */
	protected MessageConsumer	_consumer = null;
	protected TibjmsUFOConnection	_connection = null;
	protected TibjmsUFOSession	_session = null;
	protected TibjmsUFODestination	_destination = null;
	protected String	_msgSelector = null;
	protected boolean	_noLocal = false;
	protected String	_subName = null;
	protected boolean	_shared = false;
	/**
	 * The application's listener, kept here so resetConsumer can install delivery on a new
	 * underlying consumer; null when none is set.
	 */
	protected MessageListener	_listener = null;
	/**
	 * Guards the reference fields above; it is held only to copy or set them, never across calls
	 * to the wrapped consumer or the listener.
	 */
	protected Object	_lock = new Object ();

	/**
	 * Delivers the messages of the underlying consumer to the application's
	 * listener, converted, and marks the call as a callback.
	 */
	private class InternalMessageListener implements MessageListener
	{
		public void
		onMessage (Message msg)
		{
			TibjmsUFOConnection	conn = null;
			TibjmsUFOSession	session = null;
			MessageListener		listener = null;
			// The fields are copied under the lock so a concurrent close cannot null them between
			// the check and their use; after close, conn is null and the message is dropped.
			synchronized (_lock) {
				conn = _connection;
				session = _session;
				listener = _listener;
			}
			if (conn == null || listener == null)
				return;
			// A delivery in a UFO-transacted session marks the session's transaction active before
			// the application sees the message.
			if (session.getUFOTransacted ())
				session.setTransactionActive ();
			// The flag is set only for the listener call and cleared in finally, so a listener
			// that throws still leaves the thread unmarked.
			TibjmsUFOInCallback.set (true);
			try {
				listener.onMessage (TibjmsUFOMessage.convertJMSMessage (conn, msg));
			} finally {
				TibjmsUFOInCallback.set (false);
			}
		}
	}

	/**
	 * This abstraction helps to reinvoke the corresponding consumer's method
	 * in case of JMSException related to a "bad" connection: waits for the
	 * recovery and reinvokes the consumer's method. A receive that the loss
	 * of the server cut short is reinvoked the same way.
	 */
	protected Object
	_invoke (int method_id, Object... args)
		throws JMSException
	{
		// Each pass takes the connection with waitForValidConnection and releases it in finally;
		// if onJMSException returns instead of throwing, the loop sleeps via sleepOnRecovery and
		// repeats the whole call.
		while (true) {
			// Called outside the try, so a closed consumer's IllegalStateException reaches the
			// caller directly instead of going to onJMSException.
			TibjmsUFOConnection conn = _getConnection ();
			conn.waitForValidConnection (true);
			try {
				MessageConsumer c = _getConsumer ();
				Message message = null;
				switch (method_id) {
				case _GETMESSAGESELECTOR_:
					return c.getMessageSelector ();
				case _GETMESSAGELISTENER_:
					return _listener;
				case _SETMESSAGELISTENER_:
					// The closed check and the assignment share the lock, so a listener is never
					// stored after close has cleared _consumer. The wrapped consumer gets an
					// InternalMessageListener rather than the application's listener, so messages
					// arrive converted.
					synchronized (_lock) {
						if (_consumer == null)
							throw new javax.jms.IllegalStateException (
								"Consumer closed");
						_listener = (MessageListener) args [0];
					}
					c.setMessageListener ((args [0] == null) ? null : new InternalMessageListener ());
					return null;
				case _GETQUEUE_:
					return (Queue)_destination;
				case _GETTOPIC_:
					return (Topic)_destination;
				case _GETNOLOCAL_:
					return new Boolean (_noLocal);
				case _RECEIVE_:
					message = c.receive ();
					break;
				case _RECEIVEWITHTIMEOUT_:
					message = c.receive (((Long)(args [0])).longValue ());
					break;
				case _RECEIVENOWAIT_:
					message = c.receiveNoWait ();
					break;
				default:
					throw new RuntimeException (
						"Invalid MessageConsumer's method: " + method_id);
				}
				// A null receive can mean the server was lost while the call was blocked. If the
				// connection then reports a TibjmsUFOConnectionFailureException, the null becomes
				// a JMSException, the catch passes it to onJMSException, and the receive runs
				// again against the consumer current on the next pass. A null from a timeout or
				// receiveNoWait on a sound connection is returned as is.
				if (message == null && conn.refineException (null)
					instanceof TibjmsUFOConnectionFailureException)
					throw new JMSException ("Receive interrupted by a connection failure");
				TibjmsUFOSession	s = _getSession ();
				// Only a real message marks the transaction active.
				if (message != null && s.getUFOTransacted ())
					s.setTransactionActive ();
				return TibjmsUFOMessage.convertJMSMessage (conn, message);
			} catch (JMSException e) {
				conn.onJMSException (e);
			} finally {
				conn.finishUsingConnection ();
			}
			TibjmsUFOxUtil.sleepOnRecovery ();
		}
	}

	/**
	 * Method ids dispatched by _invoke; any other id raises a RuntimeException there.
	 */
	private static final int _GETMESSAGESELECTOR_ = 0;
	private static final int _GETMESSAGELISTENER_ = 1;
	private static final int _SETMESSAGELISTENER_ = 2;
	private static final int _RECEIVE_ = 3;
	private static final int _RECEIVEWITHTIMEOUT_ = 4;
	/**
	 * These three ids are protected, so subclasses can pass them to _invoke.
	 */
	protected static final int _GETQUEUE_ = 5;
	protected static final int _GETTOPIC_ = 6;
	protected static final int _GETNOLOCAL_ = 7;
	private static final int _RECEIVENOWAIT_ = 8;

	protected TibjmsUFOConnection
	_getConnection () throws JMSException
	{
		synchronized (_lock) {
			if (_connection == null)
				throw new javax.jms.IllegalStateException ("Consumer closed");
			return _connection;
		}
	}

	protected TibjmsUFOSession
	_getSession () throws JMSException
	{
		synchronized (_lock) {
			if (_session == null)
				throw new javax.jms.IllegalStateException ("Consumer closed");
			return _session;
		}
	}

	protected MessageConsumer
	_getConsumer ()
		throws JMSException
	{
		synchronized (_lock) {
			if (_consumer == null)
				throw new javax.jms.IllegalStateException ("Consumer closed");
			return _consumer;
		}
	}

	/**
	 * The selector, noLocal flag, subscription name and shared flag are only stored here and read
	 * back through the getUFO accessors.
	 */
	TibjmsUFOMessageConsumer (TibjmsUFOConnection conn,
		TibjmsUFOSession session, MessageConsumer consumer,
		TibjmsUFODestination dest, String msgSelector, boolean noLocal,
		String subName, boolean shared)
	{
		_connection = conn;
		_session = session;
		_consumer = consumer;
		_destination = dest;
		_msgSelector = msgSelector;
		_noLocal = noLocal;
		_subName = subName;
		_shared = shared;
	}

	TibjmsUFODestination
	getUFODestination ()
	{
		return _destination;
	}

	String
	getUFOMessageSelector ()
	{
		return _msgSelector;
	}

	boolean
	getUFONoLocal ()
	{
		return _noLocal;
	}

	String
	getUFOSubName ()
	{
		return _subName;
	}

	boolean
	getUFOShared ()
	{
		return _shared;
	}

	/**
	 * Installs a replacement underlying consumer and rejects null with a JMSException.
	 */
	void
	resetConsumer (MessageConsumer consumer)
		throws JMSException
	{
		if (consumer == null)
			throw new JMSException ("null parameter");
		MessageListener	listener = null;
		synchronized (_lock)
			{ listener = _listener; }
		// If the application has a listener, a new InternalMessageListener is attached before the
		// swap, so the replacement delivers converted messages once it becomes _consumer.
		if (listener != null)
			consumer.setMessageListener (new InternalMessageListener ());
		synchronized (_lock)
			{ _consumer = consumer; }
	}

	/**
	 * @see javax.jms.MessageConsumer#getMessageSelector()
	 */
	public String
	getMessageSelector () throws JMSException {
		return (String) _invoke (_GETMESSAGESELECTOR_);
	}

	/**
	 * @see javax.jms.MessageConsumer#getMessageListener()
	 */
	public MessageListener
	getMessageListener () throws JMSException {
		return (MessageListener) _invoke (_GETMESSAGELISTENER_);
	}

	/**
	 * @see javax.jms.MessageConsumer#setMessageListener(javax.jms.MessageListener)
	 */
	public void
	setMessageListener (MessageListener listener) throws JMSException {
		_invoke (_SETMESSAGELISTENER_, listener);
	}

	/**
	 * @see javax.jms.MessageConsumer#receive()
	 */
	public Message
	receive () throws JMSException {
		return (Message) _invoke (_RECEIVE_);
	}

	/**
	 * @see javax.jms.MessageConsumer#receive(long)
	 */
	public Message
	receive (long timeout) throws JMSException {
		return (Message) _invoke (_RECEIVEWITHTIMEOUT_, new Long (timeout));
	}

	/**
	 * @see javax.jms.MessageConsumer#receiveNoWait()
	 */
	public Message
	receiveNoWait () throws JMSException {
		return (Message) _invoke (_RECEIVENOWAIT_);
	}

	/**
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageConsumer#close()
	 */
	public void
	close () throws JMSException {
		TibjmsUFOSession	session = null;
		TibjmsUFOConnection	conn = null;
		MessageConsumer		c = null;
		synchronized (_lock)
			{ conn = _connection; }
		// Returns at once when the consumer is already closed, so close may be called twice.
		if (conn == null)
			return;
		// Waits for a usable connection as _invoke does; every path below ends with
		// finishUsingConnection.
		conn.waitForValidConnection (true);
		synchronized (_lock) {
			c = _consumer;
			session = _session;
		}
		// The underlying consumer is already gone: only the connection is released.
		if (c == null) {
			conn.finishUsingConnection ();
			return;
		}
		try {
			c.close ();
		} catch (JMSException e) {
			// A failure while closing is passed to the connection. The finally still unregisters
			// the consumer from its session and clears every reference, so the wrapper counts as
			// closed even then.
			conn.onJMSException (e);
		} finally {
			session.unregisterConsumer (this);
			synchronized (_lock) {
				_session = null;
				_consumer = null;
				_connection = null;
				_listener = null;
			}
			conn.finishUsingConnection ();
		}
	}
}
