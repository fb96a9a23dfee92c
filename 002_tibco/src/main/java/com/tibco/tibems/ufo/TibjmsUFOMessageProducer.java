/*
 * Wraps a JMS MessageProducer so that every send, property read and property change waits for the
 * shared UFO connection to be usable and tries again after a failure. Each operation runs the same
 * loop. It gets the connection, calls waitForValidConnection(true), fetches the current underlying
 * producer and calls it, then calls finishUsingConnection in a finally block. A JMSException is
 * handed to the connection's onJMSException, and if that returns, the loop sleeps through
 * TibjmsUFOxUtil.sleepOnRecovery and runs again. Setters also cache their values so resetProducer
 * can copy them onto a replacement producer. The connection, session and producer references are
 * guarded by _lock and nulled by close.
 */
package com.tibco.tibems.ufo;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

public class
TibjmsUFOMessageProducer implements MessageProducer
{
	/**
	 * The live producer that calls are forwarded to. resetProducer replaces it and close sets it
	 * to null, and null is what _getProducer and _setProducerParameter treat as closed.
	 */
	protected MessageProducer	_producer = null;
	protected TibjmsUFOConnection	_connection = null;
	protected TibjmsUFOSession	_session = null;
	/**
	 * Cached producer settings, written only after the matching setter on the live producer has
	 * returned. resetProducer reads them. The starting values are persistent delivery, default
	 * priority, and zero time-to-live and delivery delay.
	 */
	protected boolean  _disableMessageID = false;
	protected boolean  _disableMessageTimeStamp = false;
	protected int      _deliveryMode = DeliveryMode.PERSISTENT;
	protected int      _priority = Message.DEFAULT_PRIORITY;
	protected long     _timeToLive = 0;
	protected long     _deliveryDelay = 0;
	/**
	 * Held only for short reads and writes of the reference fields and the cached settings, never
	 * across a call to the producer or the connection.
	 */
	protected Object   _lock = new Object ();
	/**
	 * The UFO destination given at construction, returned as-is by getDestination and cast by the
	 * queue and topic getters.
	 */
	protected TibjmsUFODestination  _destination = null;

	/**
	 * args always holds six slots: [0] destination, [1] message, [2] delivery mode (Integer), [3]
	 * priority (Integer), [4] time to live (Long) and [5] completion listener. Unused slots are
	 * null. Every public send overload fills all six, so the indexes below are always in range.
	 */
	private void
	_send (int method_id, Object... args)
		throws JMSException
	{
		Destination	destination = null;
		Message 	message = null;
		CompletionListener	listener = null;

		// A destination of any other class is rejected before any connection wait. A null
		// destination passes.
		if ((args [0] != null) && !(args [0] instanceof TibjmsUFODestination))
			throw new InvalidDestinationException ("Invalid or foreign destination");
		// The destination is unwrapped once, before the retry loop. For send(Message), slot 0 is
		// null, so destination stays null and the null-destination overloads are used.
		TibjmsUFODestination	d = (TibjmsUFODestination) args [0];
		if (d == null)
			destination = null;
		else
			destination = d.getJMSDestination ();
		// The listener is only checked for type. It is null for the synchronous overloads.
		if ((args [5] != null) && !(args [5] instanceof CompletionListener))
			throw new IllegalArgumentException ("Invalid completion listener");
		listener = (CompletionListener) args [5];

		// Runs until a send returns. Exit on failure happens only if onJMSException or a getter
		// throws.
		while (true) {
			TibjmsUFOConnection conn = _getConnection ();
			// This wait is paired with the finishUsingConnection in the finally block, which also
			// runs on the successful return.
			conn.waitForValidConnection (true);
			try {
                                // A UFO message wrapper is unwrapped to its inner JMS message on
                                // each pass. Any other Message implementation is sent as given.
                                message = (Message) args [1];
                                if (args [1] instanceof TibjmsUFOMessage)
                                        message = ((TibjmsUFOMessage) (args [1])).getJMSMessage ();

				// The producer is fetched on every pass, so a retry after resetProducer uses the
				// replacement.
				MessageProducer	p = _getProducer ();
				// The Integer and Long casts hold because the public overloads box int and long
				// into slots 2 to 4, either explicitly or by autoboxing.
				switch (method_id) {
				case _SENDMSGWITHDEST_:
					p.send (destination, message);
					break;
				case _SENDMSGWITHDESTPROP_:
					p.send (destination, message, ((Integer)(args [2])).intValue(),
						((Integer)(args [3])).intValue(),
						((Long)(args [4])).longValue());
					break;
				case _SENDMSG_:
					p.send (message);
					break;
				case _SENDMSGWITHPROP_:
					p.send (message, ((Integer)(args [2])).intValue(),
						((Integer)(args [3])).intValue(),
						((Long)(args [4])).longValue());
					break;
				case _SENDASYNCMSGWITHDEST_:
					p.send (destination, message, listener);
					break;
				case _SENDASYNCMSGWITHDESTPROP_:
					p.send (destination, message, ((Integer)(args [2])).intValue(),
						((Integer)(args [3])).intValue(),
						((Long)(args [4])).longValue(), listener);
					break;
				case _SENDASYNCMSG_:
					p.send (message, listener);
					break;
				case _SENDASYNCMSGWITHPROP_:
					p.send (message, ((Integer)(args [2])).intValue(),
						((Integer)(args [3])).intValue(),
						((Long)(args [4])).longValue(), listener);
					break;
				default:
					throw new RuntimeException (
						"Invalid MessageProducer's method: " + method_id);
				}
				// setTransactionActive is called only after the send has returned, so a failed
				// attempt never marks the UFO-transacted session.
				TibjmsUFOSession	s = _getSession ();
				if (s.getUFOTransacted ())
					s.setTransactionActive ();
				return;
			} catch (JMSException e) {
				// If onJMSException returns normally, the finally block releases the connection
				// and the loop sleeps and retries the same call.
				conn.onJMSException (e);
			} finally {
				conn.finishUsingConnection ();
			}
			// Pauses between a failed attempt and the next wait for a valid connection.
			TibjmsUFOxUtil.sleepOnRecovery ();
		}
	}

	/**
	 * This abstraction helps to reinvoke the corresponding producer's method
	 * in case of JMSException related to a "bad" connection: tries to
	 * reconnect and reinvoke the producer's method.
	 * If JMSException is related to a valid connection, it is caught and
	 * thrown to the caller.
	 */
	protected Object
	_invoke (int method_id, Object... args)
		throws JMSException
	{
		while (true) {
			TibjmsUFOConnection conn = _getConnection ();
			conn.waitForValidConnection (true);
			try {
				MessageProducer p = _getProducer ();
				switch (method_id) {
				case _GETDELIVERYMODE_:
					// Results are boxed so that one Object return type covers every getter, and
					// each public getter unboxes its own type.
					return new Integer (p.getDeliveryMode ());
				case _GETDESTINATION_:
					// Served from the field, but only after the wait and _getProducer, so it still
					// throws once the producer is closed.
					return _destination;
				case _GETDISABLEMESSAGEID_:
					return new Boolean(p.getDisableMessageID ());
				case _GETDISABLEMESSAGETIMESTAMP_:
					return new Boolean(p.getDisableMessageTimestamp ());
				case _GETPRIORITY_:
					return new Integer(p.getPriority ());
				case _GETTIMETOLIVE_:
					return new Long(p.getTimeToLive ());
				// A null _destination casts to null. A non-null one of the other kind throws
				// ClassCastException.
				case _GETQUEUE_:
					return (Queue)_destination;
				case _GETTOPIC_:
					return (Topic)_destination;
				case _GETDELIVERYDELAY_:
					return new Long(p.getDeliveryDelay ());
				default:
					throw new RuntimeException (
						"Invalid MessageProducer's method: " + method_id);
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
	 * Applies a setting to the live producer first, and stores it in the cache only after that
	 * call returns. A value the producer refused therefore never reaches resetProducer. args[0]
	 * holds the boxed value built by the public setter.
	 */
	private void
	_setProducerParameter (int method_id, Object... args)
		throws JMSException
	{
		while (true) {
			TibjmsUFOConnection conn = _getConnection ();
			conn.waitForValidConnection (true);
			try {
				MessageProducer p = _getProducer ();
				switch (method_id) {
				case _SETDELIVERYMODE_:
					p.setDeliveryMode (((Integer)(args [0])).intValue());
					break;
				case _SETDISABLEMESSAGEID_:
					p.setDisableMessageID (((Boolean)(args[0])).booleanValue());
					break;
				case _SETDISABLEMESSAGETIMESTAMP_:
					p.setDisableMessageTimestamp (
						((Boolean)(args[0])).booleanValue());
					break;
				case _SETPRIORITY_:
					p.setPriority (((Integer)(args[0])).intValue());
					break;
				case _SETTIMETOLIVE_:
					p.setTimeToLive (((Long)(args[0])).longValue());
					break;
				case _SETDELIVERYDELAY_:
					p.setDeliveryDelay (((Long)(args[0])).longValue());
					break;
				default:
					throw new RuntimeException (
						"Invalid MessageProducer's method: " + method_id);
				}
				// Close can run between the producer call and this block, so the producer
				// reference is checked again under the lock before the cache is written.
				synchronized (_lock) {
					// javax.jms.IllegalStateException is a JMSException, so this throw is caught
					// by the catch below like any other JMSException.
					if (_producer == null)
						throw new javax.jms.IllegalStateException (
							"Producer closed");
					switch (method_id) {
					case _SETDELIVERYMODE_:
						_deliveryMode = ((Integer)(args[0])).intValue ();
						break;
					case _SETDISABLEMESSAGEID_:
						_disableMessageID = ((Boolean)(args[0])).booleanValue ();
						break;
					case _SETDISABLEMESSAGETIMESTAMP_:
						_disableMessageTimeStamp =
							((Boolean)(args[0])).booleanValue ();
						break;
					case _SETPRIORITY_:
						_priority = ((Integer)(args[0])).intValue ();
						break;
					case _SETTIMETOLIVE_:
						_timeToLive = ((Long)(args[0])).longValue ();
						break;
					case _SETDELIVERYDELAY_:
						_deliveryDelay = ((Long)(args[0])).longValue ();
						break;
					default:
						throw new RuntimeException (
							"Invalid MessageProducer's method: " + method_id);
					}
				}
				return;
			} catch (JMSException e) {
				conn.onJMSException (e);
			} finally {
				conn.finishUsingConnection ();
			}
			TibjmsUFOxUtil.sleepOnRecovery ();
		}
	}

	/**
	 * Method ids dispatched by the switch blocks. Each id is handled by exactly one of _send,
	 * _invoke and _setProducerParameter, and the values only need to be distinct within this
	 * class.
	 */
	private static final int _GETDELIVERYMODE_ = 0;
	private static final int _GETDESTINATION_ = 1;
	private static final int _GETDISABLEMESSAGEID_ = 2;
	private static final int _GETDISABLEMESSAGETIMESTAMP_ = 3;
	private static final int _GETPRIORITY_ = 4;
	private static final int _GETTIMETOLIVE_ = 5;
	private static final int _SENDMSGWITHDEST_ = 6;
	private static final int _SENDMSGWITHDESTPROP_ = 7;
	private static final int _SENDMSG_ = 8;
	private static final int _SENDMSGWITHPROP_ = 9;
	private static final int _SETDELIVERYMODE_ = 10;
	private static final int _SETDISABLEMESSAGEID_ = 11;
	private static final int _SETDISABLEMESSAGETIMESTAMP_ = 12;
	private static final int _SETPRIORITY_ = 13;
	private static final int _SETTIMETOLIVE_ = 14;
	protected static final int _GETQUEUE_ = 15;
	protected static final int _GETTOPIC_ = 16;
	private static final int _GETDELIVERYDELAY_ = 17;
	private static final int _SETDELIVERYDELAY_ = 18;
	private static final int _SENDASYNCMSGWITHDEST_ = 19;
	private static final int _SENDASYNCMSGWITHDESTPROP_ = 20;
	private static final int _SENDASYNCMSG_ = 21;
	private static final int _SENDASYNCMSGWITHPROP_ = 22;

	/**
	 * Reads the reference under _lock. After close it is null, and IllegalStateException is thrown
	 * outside the try blocks of the retry loops.
	 */
	protected TibjmsUFOConnection
	_getConnection () throws JMSException
	{
		synchronized (_lock) {
			if (_connection == null)
				throw new javax.jms.IllegalStateException ("Producer closed");
			return _connection;
		}
	}

	/**
	 * Used after a successful send to reach the UFO session. It fails the same way once close has
	 * cleared the reference.
	 */
	protected TibjmsUFOSession
	_getSession () throws JMSException
	{
		synchronized (_lock) {
			if (_session == null)
				throw new javax.jms.IllegalStateException ("Producer closed");
			return _session;
		}
	}

	/**
	 * Returns whichever producer resetProducer last installed. Null means close has run.
	 */
	protected MessageProducer
	_getProducer ()
		throws JMSException
	{
		synchronized (_lock) {
			if (_producer == null)
				throw new javax.jms.IllegalStateException ("Producer closed");
			return _producer;
		}
	}

	/**
	 * Package-private. It stores the four references without checking them for null.
	 */
	TibjmsUFOMessageProducer (TibjmsUFOConnection conn,
		TibjmsUFOSession session, MessageProducer producer,
		TibjmsUFODestination dest)
	{
		_connection = conn;
		_session = session;
		_producer = producer;
		_destination = dest;
	}

	TibjmsUFODestination
	getUFODestination ()
	{
		return _destination;
	}

	/**
	 * Installs a replacement producer. It snapshots the cached settings under the lock, applies
	 * them outside the lock, and only then publishes the producer. If any setter throws, the old
	 * producer stays in place, and no caller ever gets a new producer that still has its own
	 * defaults.
	 */
	void
	resetProducer (MessageProducer producer)
		throws JMSException
	{
		if (producer == null)
			throw new JMSException ("null parameter");
		boolean	disableMessageID, disableMessageTimeStamp;
		int	deliveryMode, priority;
		long	timeToLive, deliveryDelay;

		// The snapshot keeps all six values consistent with one another even if a setter updates
		// the cache concurrently.
		synchronized (_lock) {
                        disableMessageID = _disableMessageID;
                        disableMessageTimeStamp = _disableMessageTimeStamp;
                        deliveryMode = _deliveryMode;
                        priority = _priority;
                        timeToLive = _timeToLive;
                        deliveryDelay = _deliveryDelay;
		}

		// These calls are made outside the lock so that a slow producer call does not block other
		// threads reading the references.
		producer.setDisableMessageID (disableMessageID);
		producer.setDisableMessageTimestamp (disableMessageTimeStamp);
		producer.setDeliveryMode (deliveryMode);
		producer.setPriority (priority);
		producer.setTimeToLive (timeToLive);
		producer.setDeliveryDelay (deliveryDelay);

		// The producer is published last, after every setting has been copied.
		synchronized (_lock)
			{ _producer = producer; }
	}

	/**
	 * @see javax.jms.MessageProducer#getDestination()
	 */
	public Destination
	getDestination () throws JMSException {
		// Returns the UFO wrapper, not the underlying JMS destination.
		return (Destination) _invoke (_GETDESTINATION_);
	}

	/**
	 * @see javax.jms.MessageProducer#setDisableMessageID(boolean)
	 */
	public void
	setDisableMessageID (boolean value) throws JMSException {
		// The value is boxed for the shared dispatcher, and a connection failure causes the setter
		// to be retried.
		_setProducerParameter (_SETDISABLEMESSAGEID_, new Boolean (value));
	}

	/**
	 * @see javax.jms.MessageProducer#getDisableMessageID()
	 */
	public boolean
	getDisableMessageID () throws JMSException {
		// The live producer is read rather than the cached field, so after resetProducer the
		// result is the value copied from the cache.
		return ((Boolean)_invoke (_GETDISABLEMESSAGEID_)).booleanValue ();
	}

	/**
	 * @see javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
	 */
	public void 
	setDisableMessageTimestamp (boolean value) throws JMSException {
		_setProducerParameter (_SETDISABLEMESSAGETIMESTAMP_, new Boolean (value));
	}

	/**
	 * @see javax.jms.MessageProducer#getDisableMessageTimestamp()
	 */
	public boolean
	getDisableMessageTimestamp () throws JMSException {
		return ((Boolean)_invoke (
			_GETDISABLEMESSAGETIMESTAMP_)).booleanValue ();
	}

	/**
	 * @see javax.jms.MessageProducer#setDeliveryMode(int)
	 */
	public void
	setDeliveryMode (int deliveryMode) throws JMSException {
		_setProducerParameter (_SETDELIVERYMODE_, new Integer (deliveryMode));
	}

	/**
	 * @see javax.jms.MessageProducer#getDeliveryMode()
	 */
	public int
	getDeliveryMode () throws JMSException {
		return ((Integer)_invoke (_GETDELIVERYMODE_)).intValue ();
	}

	/**
	 * @see javax.jms.MessageProducer#setPriority(int)
	 */
	public void
	setPriority (int priority) throws JMSException {
		_setProducerParameter (_SETPRIORITY_, new Integer (priority));
	}

	/**
	 * @see javax.jms.MessageProducer#getPriority()
	 */
	public int
	getPriority () throws JMSException {
		return ((Integer)_invoke (_GETPRIORITY_)).intValue ();
	}

	/**
	 * @see javax.jms.MessageProducer#setTimeToLive(long)
	 */
	public void
	setTimeToLive (long timeToLive) throws JMSException {
		_setProducerParameter (_SETTIMETOLIVE_, new Long (timeToLive));
	}

	/**
	 * @see javax.jms.MessageProducer#getTimeToLive()
	 */
	public long
	getTimeToLive () throws JMSException {
		return ((Long)_invoke (_GETTIMETOLIVE_)).longValue ();
	}

	/**
	 * @see javax.jms.MessageProducer#setDeliveryDelay(long)
	 */
	public void
	setDeliveryDelay (long deliveryDelay)
		throws JMSException
	{
		_setProducerParameter (_SETDELIVERYDELAY_, new Long (deliveryDelay));
	}

	/**
	 * @see javax.jms.MessageProducer#getDeliveryDelay()
	 */
	public long
	getDeliveryDelay ()
		throws JMSException
	{
		return ((Long)_invoke (_GETDELIVERYDELAY_)).longValue ();
	}

	/**
	 * @param destination
	 * @param message
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Destination, javax.jms.Message)
	 */
	public void
	send (Destination destination, Message message) throws JMSException {
		// The three property slots stay null. This id never reads them.
		_send (_SENDMSGWITHDEST_, destination, message, null, null, null, null);
	}

	/**
	 * @param destination
	 * @param message
	 * @param deliveryMode
	 * @param priority
	 * @param timeToLive
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Destination, javax.jms.Message, int, int, long)
	 */
	public void
	send (Destination destination, Message message, int deliveryMode,
		int priority, long timeToLive) throws JMSException {
		_send (_SENDMSGWITHDESTPROP_, destination, message,
			new Integer (deliveryMode), new Integer (priority), new Long (timeToLive), null);
	}

	/**
	 * @param message
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(javax.jms.Message)
	 */
	public void
	send (Message message) throws JMSException {
		// Slot 0 is null, so the underlying send(Message) uses the producer's own destination.
		_send (_SENDMSG_, null, message, null, null, null, null);
	}

	/**
	 * @param message
	 * @param deliveryMode
	 * @param priority
	 * @param timeToLive
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Message, int, int, long)
	 */
	public void
	send (Message message, int deliveryMode, int priority, long timeToLive)
		throws JMSException {
		_send (_SENDMSGWITHPROP_, null, message,
			new Integer (deliveryMode), new Integer (priority), new Long (timeToLive), null);
	}

	/**
	 * @param destination
	 * @param message
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Destination, javax.jms.Message, javax.jms.CompletionListener)
	 */
	public void
	send (Destination destination, Message message, CompletionListener listener)
		throws JMSException
	{
		_send (_SENDASYNCMSGWITHDEST_, destination, message, null, null, null,
			listener);
	}

	/**
	 * @param destination
	 * @param message
	 * @param deliveryMode
	 * @param priority
	 * @param timeToLive
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Destination, javax.jms.Message, int, int, long, javax.jms.CompletionListener)
	 */
	public void
	send (Destination destination, Message message, int deliveryMode,
		int priority, long timeToLive, CompletionListener listener)
		throws JMSException
	{
		// The int and long arguments are autoboxed into the Integer and Long that _send casts
		// back.
		_send (_SENDASYNCMSGWITHDESTPROP_, destination, message, deliveryMode, priority,
			timeToLive, listener);
	}

	/**
	 * @param message
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(javax.jms.Message, javax.jms.CompletionListener)
	 */
	public void
	send (Message message, CompletionListener listener)
		throws JMSException
	{
		// Only the message and listener slots are used.
		_send (_SENDASYNCMSG_, null, message, null, null, null, listener);
	}

	/**
	 * @param message
	 * @param deliveryMode
	 * @param priority
	 * @param timeToLive
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#send(
		javax.jms.Message, int, int, long, javax.jms.CompletionListener)
	 */
	public void
	send (Message message, int deliveryMode, int priority, long timeToLive,
		CompletionListener listener)
		throws JMSException
	{
		_send (_SENDASYNCMSGWITHPROP_, null, message, deliveryMode, priority, timeToLive, listener);
	}

	/**
	 * @throws javax.jms.JMSException
	 * @see javax.jms.MessageProducer#close()
	 */
	public void
	close () throws JMSException {
		// A null connection means close has already completed, so repeated calls return without
		// waiting.
		TibjmsUFOSession	session = null;
		TibjmsUFOConnection	conn = null;
		MessageProducer		p = null;
		synchronized (_lock) 
			{ conn = _connection; }
		if (conn == null)
			return;
		// This wait must be matched by finishUsingConnection on each path below, including the
		// early return.
		conn.waitForValidConnection (true);
		synchronized (_lock) {
			p = _producer;
			session = _session;
		}
		// A producer already cleared means there is nothing to close, but the connection taken by
		// the wait is still released.
		if (p == null) {
			conn.finishUsingConnection ();
			return;
		}
		try {
			// A failing close is passed to onJMSException and is not retried.
			p.close ();
		} catch (JMSException e) {
			conn.onJMSException (e);
		} finally {
			// The finally block unregisters the wrapper and clears all three references, whether
			// close succeeded or not, so the wrapper always ends closed.
			session.unregisterProducer (this);
			synchronized (_lock) {
				_session = null;
				_producer = null;
				_connection = null;
			}
			conn.finishUsingConnection ();
		}
	}

	@Override
	public String
	toString ()
	{
		// inUse becomes true only after the wait returns, so finishUsingConnection is called only
		// when the connection was actually taken. Exceptions are ignored, and a closed producer
		// prints as producer=null.
		MessageProducer	p = null;
		TibjmsUFOConnection	c = null;
		boolean	inUse = false;
		try {
			c = _getConnection ();
			c.waitForValidConnection (true);
			inUse = true;
			p = _getProducer ();
		} catch (JMSException ignored) {
		} finally {
			if (inUse)
				c.finishUsingConnection ();
		}
		return "UFOProducer[producer=" + p +"]";
	}
}
