package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnection;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionConsumer;
import jakarta.jms.ConnectionMetaData;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueSession;
import jakarta.jms.ServerSessionPool;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicSession;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;

/**
 * 
 * This class implements the UFO connection to an EMS provider. Each 
 * TibjmsUFOConnection is associated one-to-one to a physical connection 
 * to a server. It encapsulates the underlying physical connection and 
 * keeps a list of all sessions created inside it. On recovery the physical 
 * connection is replaced and all sessions created inside this connection 
 * are recreated.
 * 
 */
public class TibjmsUFOConnection implements Connection, TibjmsUFOxConst {

	/**
	 * Physical EMS connection
	 */
	protected Connection _connection = null;
	
	/**
	 * Server dependent username
	 */
	protected String _userName = null;
	
	/**
	 * Server dependent password
	 */
	protected String _password = null;
	
	/**
	 * Reference to UFO connection factory
	 */
	protected TibjmsUFOxCF _factory = null;
	
	/**
	 * Guards the connection state
	 */
	protected transient Object _lock	= new Object();
	
	/**
	 * Listener set on the physical connection; forwards exceptions to the client listener
	 */
	protected ExceptionListener _exceptionListener = new InternalExceptionListener();
	
	/**
	 * Exception listener set by the client
	 */
	protected ExceptionListener _connectionListener = null;
	
	/**
	 * Used to restore client-id and start/stop status on recoveries
	 */
	protected String _clientID	= null;
	protected boolean _started			= false;

	/**
 	 * Sessions information in this Connection
	 */
	protected LinkedList<TibjmsUFOSession> _sessions = new LinkedList<TibjmsUFOSession>();

	/**
 	 * Connection states
	 */
	private int _state = _CONNECTED_;
	private long _busyCount = 0;
	private static final int _CONNECTED_ = 0;
	private static final int _RECOVERY_ = 1;
	private static final int _DISCONNECTED_ = 2;
	private static final int _CLOSED_ = 3;

	/**
 	 * Connection methods
	 */
	private static final int _GETCLIENTID_ = 0;
	private static final int _GETMETADATA_ = 1;
	private static final int _SETCLIENTID_ = 2;
	private static final int _START_ = 3;
	private static final int _STOP_ = 4;
	
	/**
	 * Implementation of Internal Exception Listener
	 */
	private class InternalExceptionListener implements ExceptionListener {
		/**
		 * Forwarding exceptions to the Connection exception listener
		 */
		public void onException(JMSException e) {
		    ExceptionListener cb = null;

		    if (Tibjms.getExceptionOnFTSwitch()) {
			TibjmsUFOxUtil.print("Warning: setExceptionOnFTSwitch is not supported");
		    }
		    if (Tibjms.getExceptionOnFTEvents()) {
			TibjmsUFOxUtil.print("Warning: setExceptionOnFTEvents is not supported");
		    }
		    synchronized(_lock) {
			// The state moves to DISCONNECTED only when a client listener is set. Without one it
			// stays CONNECTED.
			if (_state != _CLOSED_) {
			    if (_connectionListener != null) {
				if (_state == _CONNECTED_) {
				    _state = _DISCONNECTED_;
				}
			    }
			}
			cb = _connectionListener;
		    }
		    // The client listener runs outside the lock.
		    if (cb != null) {
			cb.onException(e);
		    }
		}
	}

	/**
	 * Mark the connection active
	 */
	private void _setConnectionActive() {
		synchronized(_lock) {
			if (_state != _CLOSED_) {
				_state = _CONNECTED_;
				_lock.notifyAll();
			}
		}
	}

	/**
	 * Mark the connection closed
	 */
	private void _setConnectionClosed() {
		synchronized(_lock) {
			_state = _CLOSED_;
			// release reference to Tibco's connection
			_connection = null;
			_lock.notifyAll();
		}
	}

	/**
	 * Enter the recovery state, waiting for a running recovery to end
	 */
	private void _setRecovery() throws JMSException {
		JMSException jmse = null;

		synchronized(_lock) {
			if (_state == _CLOSED_) {
				return;
			}

			// Only one recovery runs at a time. A second caller waits and then performs its own.
			// An interrupt does not end the wait early; it is thrown afterwards.
			while (_state == _RECOVERY_) {
				try {
					_lock.wait();
				}
				catch (InterruptedException ie) {
					jmse = new JMSException("InterruptedException has occurred ", null);
					jmse.setLinkedException(ie);
				}
			}
			if (jmse != null) {
				throw jmse;
			}

			// A close may have happened during the wait.
			if (_state == _CLOSED_) {
				return;
			}

			_state = _RECOVERY_;
		}
	}

	/**
	 * Wait until no operation uses the physical connection
	 */
	private void _waitForFinished() throws JMSException {
		JMSException	jmse	= null;

		synchronized(_lock) {
			while (_busyCount > 0) {
				try {
					_lock.wait();
				}
				catch (InterruptedException ie) {
					jmse = new JMSException("InterruptedException has occurred ", null);
					jmse.setLinkedException(ie);
				}
			}
			if (jmse != null) {
				throw jmse;
			}
		}
	}

	/**
	 * Create a Tibjms Session
	 */
	private Session _createTibjmsSession(Connection connection,
		boolean transacted, int ackMode, int domain)
		throws JMSException {

		TopicSession	tSession	= null;
		QueueSession	qSession	= null;
		Session session		= null;

		if( domain == _TOPIC_ ) {
			tSession = ((TopicConnection)connection).createTopicSession(transacted,ackMode);
			session = tSession;
		} else if( domain == _QUEUE_ ) {
			qSession = ((QueueConnection)connection).createQueueSession(transacted,ackMode);
			session = qSession;
		} else {
		    session	= connection.createSession(transacted,ackMode);
		}
		return session;
	}

	/**
	 * Invoke a method on the physical connection, retrying after recovery
	 */
	private Object _invoke( int methodID, Object... args ) throws JMSException {
		Connection	c		= null;
		Object			returnValue	= null;

		while( true ) {
			// Each pass marks the connection in use once. The finally block releases it once. If
			// this call throws, nothing was counted.
			waitForValidConnection( true );
			try {
				synchronized(_lock) {
					// A start when already started, or a stop when already stopped, returns null
					// without touching the physical connection.
					if( ( (methodID == _START_) && _started ) || ( (methodID == _STOP_) && !_started ) ) {
						return returnValue;
					}
					if (_connection == null) {
						throw new jakarta.jms.IllegalStateException("Connection closed");
					}
					// The reference is copied under the lock and used outside it, so a slow
					// provider call does not block state changes.
					c = _connection;
				}
				switch( methodID ) {
					case _START_:
						c.start();
						break;
					case _STOP_:
						c.stop();
						break;	
					case _GETCLIENTID_:
						returnValue=c.getClientID();
						return returnValue;
					case _GETMETADATA_:
						returnValue=c.getMetaData();
						return returnValue;
					case _SETCLIENTID_:
						c.setClientID( (String)args[0] );
						break;
					default :
						throw new RuntimeException("Invalid Connection's method: "+methodID);
				}

				// Only start, stop and setClientID record state for replay on recovery.
				if( (methodID != _START_) && (methodID != _STOP_) && (methodID != _SETCLIENTID_) ) {
					return returnValue;
				}

				synchronized(_lock) {
					if (_connection == null) {
						throw new jakarta.jms.IllegalStateException("Connection closed");
					}

					if( methodID == _START_ ) {
						_started = true;
					} else if( methodID == _STOP_ ){
						_started = false;
					} else {
						_clientID = (String)args[0];
					}
					return returnValue;
				}
         		}
			catch (JMSException e) {
				// If this returns instead of throwing, the loop sleeps and then blocks in
				// waitForValidConnection until recovery ends.
				onJMSException(e);
			}
			finally {
				finishUsingConnection();
			}

			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	
	/**
	 * Reset the TibjmsUFOConnection to use a new connection
	 * @param connection The new connection
	 */
	private void _resetConnection(Connection connection) throws JMSException {

		Connection			oldConn		= null;
		boolean			started		= false;
		String				clientID	= null;
		TibjmsUFOSession	s		= null;
		Session				ts		= null;
		int 				type		= _GENERIC_;
		boolean 			trans		= false;
		int 				ackMode		= 0;


		if (connection == null) {
			throw new JMSException("null parameter");
		}

		synchronized(_lock) {
			oldConn = _connection;
			started = _started;
			clientID = _clientID;

		}
		oldConn.close();
		// JMS requires the client ID to be set before any other action on a new connection, so it
		// goes first. The stored ID is replayed here.
		if (clientID != null) {
			connection.setClientID(clientID);
		}


		for( int i = 0; i < _sessions.size() ;i++ ) {
			s = _sessions.get(i);
			type = _GENERIC_; // session

			// Each session is recreated in its original domain, with its original transacted flag
			// and ack mode.
			if( s instanceof TopicSession ) {
				type = _TOPIC_;
			}
			else if( s instanceof QueueSession ) {
				type = _QUEUE_;
			}
			trans = s.getUFOTransacted();
			ackMode = s.getUFOAckMode();
			ts= _createTibjmsSession( connection, trans, ackMode, type );

			s.resetSession(ts);
		}
		// Start happens only after every session is recreated, so message flow resumes with all
		// sessions in place.
		if( started ) {
			connection.start();
		}
		connection.setExceptionListener(_exceptionListener);
		synchronized(_lock) {
			// The new connection is published only once it is fully configured.
			_connection = connection;
		}
	}

	protected Connection _getConnection() throws JMSException {
		synchronized(_lock) {
			if (_connection == null) {
				throw new jakarta.jms.IllegalStateException("Connection closed");
			}
			return _connection;
		}
	}

	protected TibjmsUFOxCF _getFactory() throws JMSException {
		synchronized(_lock) {
			if (_factory == null) {
				throw new jakarta.jms.IllegalStateException("Connection closed");
			}
			return _factory;
		}
	}

	protected TibjmsUFOSession _createSession(int dType,boolean transacted, int ackMode) throws JMSException {

		Session				session	= null;
		TibjmsUFOSession	s		= null;

		while( true ) {
			waitForValidConnection(true);
			try {
				session = _createTibjmsSession( _getConnection(), transacted, ackMode,dType);
				if( dType == _GENERIC_ ) { // session 
					s = new TibjmsUFOSession(this, session, transacted, ackMode);
				} else if ( dType == _TOPIC_ ) { // Topic
					s = new TibjmsUFOTopicSession(this, session, transacted, ackMode);
				} else { // Queue
					s = new TibjmsUFOQueueSession(this, session, transacted, ackMode);
				}
				// Registering under _lock after the closed check keeps a session from being added
				// after close has cleared the list.
				synchronized(_lock) {
					if (_connection == null) {
						throw new jakarta.jms.IllegalStateException("Connection closed");
					}
					register(s);
				}
				return s;
			}
			catch (JMSException e) {
				onJMSException(e);
			}
			finally {
				finishUsingConnection();
			}

			TibjmsUFOxUtil.sleepOnRecovery();
		}
	}

	TibjmsUFOConnection(TibjmsUFOxCF factory, Connection connection, 
			String userName, String password) {
		_factory		= factory;
		_connection	= connection;
		_userName		= userName;
		_password		= password;

	}	
	
	/**
	 * Wait while the connection is disconnected or in recovery, then mark it in use
	 * @param checkClosed if true, throw when the connection is closed
	 */
	void waitForValidConnection(boolean checkClosed)  throws JMSException {
		JMSException	jmse	= null;

		synchronized(_lock) {
			while ((_state == _DISCONNECTED_) || (_state == _RECOVERY_)) {
				// Inside a callback, or with a non-blocking factory, a broken connection fails at
				// once instead of waiting.
				if (TibjmsUFOInCallback.get() || ((_factory != null) && !_factory._blockingOnRecovery)) {
					throw new TibjmsUFOConnectionFailureException("Connection Failed");
				}

				try {
					_lock.wait();
				}
				catch (InterruptedException ie) {
					jmse = new JMSException("InterruptedException has occurred ", null);
					jmse.setLinkedException(ie);
					throw jmse;
				}
			}

			// close passes false so it can proceed once _connection has been cleared.
			if (_connection == null && checkClosed) {
				throw new jakarta.jms.IllegalStateException("Connection closed");
			}
			// Every successful return from here must be paired with one finishUsingConnection.
			_busyCount++;
		}
	}

	/**
	 * Finished the operation on physical connection
	 */
	void finishUsingConnection() {
		synchronized(_lock) {
			_busyCount--;
			// Reaching zero wakes _waitForFinished in a pending recovery.
			if (_busyCount <= 0) {
				_lock.notifyAll();
			}
		}
	}

	
	/**
	 * Checks connection state
	 * @param e the JMSException to be refined. 
	 * @return the refined JMSException
	 */
	JMSException refineException(JMSException e) {
		JMSException jmse = null;
		boolean		disconnected = false;
		TibjmsConnection tc = null;

		synchronized(_lock) {
			tc = (TibjmsConnection) _connection;
		}

		if (tc == null) {
			return new jakarta.jms.IllegalStateException("Connection closed");
		}

		if (tc.isDisconnected()) {
			disconnected = true;
		}

		synchronized(_lock) {
			if (_state != _CLOSED_) {
				if (disconnected) {
					if (_connectionListener != null) {
						if (_state == _CONNECTED_) {
							_state = _DISCONNECTED_;
						}
					}

					jmse = new TibjmsUFOConnectionFailureException("Connection Failed");
					jmse.setLinkedException(e);
				}
			}
		}

		return (jmse != null) ? jmse : e;
	}

	/**
	 * Refines the exception and rethrows it, unless the connection failed
	 * outside a callback and the caller is to wait for recovery
	 * @param e the JMSException to be processed
	 * @throws JMSException the JMSException
	 */
	void onJMSException(JMSException e) throws JMSException {
		e = refineException(e);
		// A connection failure outside a callback, with a blocking factory, is swallowed so the
		// caller's loop retries after recovery. Every other exception is rethrown.
		if ((e instanceof TibjmsUFOConnectionFailureException) && !TibjmsUFOInCallback.get()) {
			synchronized(_lock) {
				if ((_factory != null) && !_factory._blockingOnRecovery) {
					throw e;
				}
			}
			return;
		}

		throw e;
	}

	/**
	 * UnRegister in the Session list
	 * @param session the session to be unregisterd
	 */
	void unregister( TibjmsUFOSession session ) {
		if( session == null ) {
			return;
		}

		// _sessions is guarded by its own monitor, not by _lock.
		synchronized( _sessions ) {
			if (!_sessions.isEmpty()) {
				_sessions.remove(session);
			}
		}
	}

	/**
	 * Register in the Session list
	 * @param session The session to be registered
	 */
	void register( TibjmsUFOSession session ) {
		if( session == null ) {
			return;
		}

		synchronized( _sessions ) {
			_sessions.add(session);
		}
	}

	/**
	 * Reports whether connection is closed or not
	 * @return true if connection is closed, otherwise false
	 */
	boolean isClosed() {
		synchronized(_lock) {
			if (_state == _CLOSED_) {
				return true;
			} else {
				return false;
			}
		}
	}

	

    	/**
	 * Implementation stub. Not supported.
	 * @param destination ignored.
	 * @param messageSelector ignored.
	 * @param sessionPool ignored.
	 * @param maxMessages ignored.
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createConnectionConsumer is not supported");
	}

    	/**
	 * Implementation stub. Not supported.
	 * @param topic ignored.
	 * @param subscriptionName ignored.
	 * @param messageSelector ignored.
	 * @param sessionPool ignored.
	 * @param maxMessages ignored.
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createDurableConnectionConsumer is not supported");
	}

    	/**
	 * Implementation stub. Not supported.
	 * @param topic ignored.
	 * @param subscriptionName ignored.
	 * @param messageSelector ignored.
	 * @param sessionPool ignored.
	 * @param maxMessages ignored.
	 */
	public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createSharedConnectionConsumer is not supported");
	}

    	/**
	 * Implementation stub. Not supported.
	 * @param topic ignored.
	 * @param subscriptionName ignored.
	 * @param messageSelector ignored.
	 * @param sessionPool ignored.
	 * @param maxMessages ignored.
	 */
	public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("createSharedDurableConnectionConsumer is not supported");
	}

	/**
	 * Get the client id for the connection
	 * @return the client id for the connection
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public String getClientID() throws JMSException {
		return (String) _invoke(_GETCLIENTID_);
	}
	
	/**
	 * Set the client id for the connection
	 * @param clientID client ID string
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public void setClientID(String clientID) throws JMSException {
		_invoke(_SETCLIENTID_, clientID);
	}


	/**
	 * Get the meta data associated with the connection
	 * @return the connection meta data
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public ConnectionMetaData getMetaData() throws JMSException {
		return (ConnectionMetaData)_invoke(_GETMETADATA_);
	}


	/**
	 * Get the exception listener
	 * @return the exception listener or null if setExceptionListener() was not called
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public ExceptionListener getExceptionListener() throws JMSException {

		waitForValidConnection(true);

		try {
			synchronized(_lock) {
				if (_connection == null) {
					throw new jakarta.jms.IllegalStateException("Connection closed");
				}
				return _connectionListener;
			}
		}
		finally {
			finishUsingConnection();
		}
	}

	/**
	 * Create a new session
	 * @param transacted true if the session is to be transacted
	 * @param acknowledgeMode the acknowledge mode
	 * @return The new session
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return _createSession( _GENERIC_, transacted, acknowledgeMode);
	}

	/**
	 * Create a new non-transacted session with auto acknowledgment
	 * @return The new session
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public Session createSession() throws JMSException {
		return _createSession( _GENERIC_, false, Session.AUTO_ACKNOWLEDGE);
	}
	

	/**
	 * Create a session with the given session mode; it is transacted if the mode is SESSION_TRANSACTED
	 * @param acknowledgeMode the session mode
	 * @return The new session
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public Session createSession(int acknowledgeMode) throws JMSException {
		// For example, createSession(Session.SESSION_TRANSACTED) yields a transacted session.
		return _createSession( _GENERIC_, (acknowledgeMode==Session.SESSION_TRANSACTED), acknowledgeMode);
	}

	/**
	 * Set the exception listener <br>
	 * The exception listener is called only on notification of an async error from the current provider.
	 * @param listener existing ExceptionListener 
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		Connection conn = null;

		waitForValidConnection(true);

		try {
			synchronized(_lock) {
				if (_connection == null) {
					throw new jakarta.jms.IllegalStateException("Connection closed");
				}
	
				// The physical connection always gets the internal listener, which forwards to the
				// listener stored here.
				_connectionListener = listener;
				conn = _connection;
			}
			if (conn != null) {
				conn.setExceptionListener(_exceptionListener);
			}
		}
		finally {
			finishUsingConnection();
		}
	}

	/**
 	 * Start message flow if needed
	 */
	public void start() throws JMSException {
		_invoke( _START_ );
	}

	
	/**
 	 * Stop message flow if needed
	 */
	public void stop() throws JMSException {
		_invoke( _STOP_ );
	}

	/**
	 * Close the connection
	 * @throws JMSException     in case of unexpected session or connection.
	 */
	public void close() throws JMSException {
		Connection	c = null;
		TibjmsUFOxCF	f = null;

		// With false, close still works when _connection is null, but it blocks while disconnected
		// or in recovery.
		waitForValidConnection(false);

		try {
			synchronized(_lock) {
				c = _connection;
				f = _factory;	
				// A repeated close returns here, but the finally block still runs.
				if (_state == _CLOSED_) {
					return;
				}

				_state = _CLOSED_;
			}
			if( c != null ) {
				 c.close();
			}
		}
		finally {
			if (f != null) {
				f.unregister(this);
			}

			TibjmsUFOSession s;

			synchronized(_lock) {
				_factory = null;
				_connection = null;

				synchronized(_sessions) {
					for (ListIterator<TibjmsUFOSession> li = _sessions.listIterator(); li.hasNext(); ) {
						s = li.next();
						s.markClosed();
					}

					_sessions.clear();
				}

				_connectionListener = null;
				_exceptionListener = null;
			}

			// This balances the waitForValidConnection call at the start of close.
			finishUsingConnection();
		}
	}


	/**
	 * Get the string form of the connection
	 * @return the string form of the connection
	 */
	
	public String toString() {
		Connection conn = null;

		try {
			// On failure the connection was not marked in use, so nothing needs releasing.
			waitForValidConnection(true);
		}
		catch (JMSException ie) {
			// not marked in use, so nothing to release
			return "UFOConnection[connection="+conn+"]";
		}

		try {
			conn = _getConnection();
		}
		catch (JMSException ie) {
			// ignore
		}
		finally {
			finishUsingConnection();
		}

		return "UFOConnection[connection="+conn+"]";
	}

	/**
	 * Perform connection recovery
	 * @throws JMSException
	 */
	public void recoverConnection() throws JMSException {
		TibjmsConnection oldConn = null;
		TibjmsConnection	newConn = null;
		JMSException 	le = null;
		int 			attemptCount;
		int 			attemptDelay;

		// Entering RECOVERY first makes new callers block in waitForValidConnection. Waiting for
		// _busyCount to reach zero then lets calls already in flight finish before the physical
		// connection is replaced.
		_setRecovery();

		_waitForFinished();

		synchronized(_lock) {
			if (_state == _CLOSED_) {
				return;
			}

			attemptCount= _factory._recoveryAttemptCount;
			attemptDelay= _factory._recoveryAttemptDelay;
		}

		try {
			for (int i = 0; i < attemptCount; i++) {
				try {
					// Each attempt waits attemptDelay plus 0 to 99 ms of jitter. For example, a
					// delay of 500 gives a sleep of 500 to 599 ms.
					Thread.sleep((long)attemptDelay + (long)(new Random().nextDouble()*100));
				}
				catch (InterruptedException ie) {
					// The interrupt flag is restored, and le makes the finally block close the
					// connection.
					Thread.currentThread().interrupt();
					le = new JMSException("InterruptedException has occurred ", null);
					le.setLinkedException(ie);
					throw le;
				}
			
				try {
					newConn = null;
					synchronized(_lock) {
						if (_connection != null) {
							oldConn = (TibjmsConnection) _connection;
						}
					}

					if (oldConn != null) {
					    newConn = _factory.createTibjmsConnection(_userName, _password, true); 
						_resetConnection(newConn); 
						return;
					} else {
						// Setting le makes the finally block mark the connection closed.
						le = new jakarta.jms.IllegalStateException("Connection closed");
						return;
					}
				}
				catch (JMSException e) {
					try {
						if (newConn != null) {
							newConn.close();
						}
					}
					catch (JMSException ce) {
						// the attempt failed already
					}

					// Failures before the last attempt are retried. Only the last one is rethrown.
					if (i == attemptCount-1) {
						le = e;
						throw e;
					}
				}
			}
		}
		finally {
			// On success the state returns to CONNECTED. When le is set, the connection is marked
			// CLOSED. Either way, waiting threads are woken.
			if (le == null) {
				_setConnectionActive();
			}
			else {
				_setConnectionClosed();
			}
		}
	}

}
