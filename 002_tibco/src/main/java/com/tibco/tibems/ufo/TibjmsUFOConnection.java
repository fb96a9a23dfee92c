/*
 * Wraps a Tibjms JMS connection so that callers keep one Connection object while the underlying
 * connection can be replaced after a failure. A state machine (_state, guarded by _lock) and a
 * count of in-flight callers (_busyCount) coordinate the work: most public calls pass through
 * waitForValidConnection, use a snapshot of _connection and end with finishUsingConnection, while
 * JMS errors go through onJMSException and either surface or lead to a retry loop.
 * InternalExceptionListener sits on the underlying connection, marks it DISCONNECTED and forwards
 * to the user's listener. When called, recoverConnection blocks new work, waits for in-flight
 * calls to drain, builds a new connection through the factory and replays the client ID, started
 * flag, sessions and listener before waking the waiters.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnection;

import java.util.LinkedList;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class TibjmsUFOConnection implements Connection, TibjmsUFOxConst
{ 
  protected Connection _connection            = null;
  protected String     _userName              = null;
  protected String     _password              = null;
  protected TibjmsUFOxCF  _factory            = null;
  protected transient Object   _lock          = new Object();
   
  // apply on recovery
  protected ExceptionListener _exceptionListener  = new InternalExceptionListener();
  /**
   * The application's listener. Within this class the underlying connection is given only
   * _exceptionListener, which forwards to this one.
   */
  protected ExceptionListener _connectionListener = null;
  /**
   * Recorded by _invoke after a successful setClientID, start or stop, so that _resetConnection
   * can replay them on a replacement connection.
   */
  protected String            _clientID           = null;
  protected boolean           _started            = false;
  /**
   * Every session made through _createSession. Guarded by its own monitor in register and
   * unregister, and rebuilt one by one in _resetConnection.
   */
  protected LinkedList <TibjmsUFOSession> _sessions = new LinkedList<TibjmsUFOSession>();
  
  /**
   * Lifecycle state guarded by _lock. The helper methods wake waiters on _lock whenever it returns
   * to CONNECTED or becomes CLOSED.
   */
  private int _state              = _CONNECTED_;
  /**
   * Number of callers between waitForValidConnection and finishUsingConnection. Recovery waits for
   * it to reach zero before it swaps connections.
   */
  private long _busyCount         = 0;
  
  private static final int _CONNECTED_    = 0;
  private static final int _RECOVERY_     = 1;
  private static final int _DISCONNECTED_ = 2;
  private static final int _CLOSED_       = 3;

  /**
   * Selectors that tell _invoke which Connection method to run on the current underlying
   * connection.
   */
  private static final int _GETCLIENTID_  = 0;
  private static final int _GETMETADATA_  = 1;
  private static final int _SETCLIENTID_  = 2;
  private static final int _START_        = 3;
  private static final int _STOP_         = 4;

  /**
   * The user listener is called only after _lock is released, so the listener does not run while
   * holding the lock.
   */
  private class InternalExceptionListener implements ExceptionListener
  {
    public void onException(JMSException exception)
    {
      ExceptionListener exceptionListener = null;

      // setExceptionOnFTSwitch is not supported; if it is set, disable the listener
      boolean hasExceptionListener = false;

      // With the FT-switch exception option on, the user listener is cleared and the call returns
      // without changing _state or notifying anyone.
      if (Tibjms.getExceptionOnFTSwitch())
      {
        TibjmsUFOxUtil.print("Warning: setExceptionOnFTSwitch is not supported \nWarning: The ExceptionListener is disabled");

        synchronized(_lock)
        {
          _connectionListener = null; // disable listener
        }

        return;
      }

      synchronized (_lock)
      {
        if (_state != _CLOSED_ && _connectionListener != null)
          hasExceptionListener = true;

        // Only a connection that has a user listener is marked DISCONNECTED, which makes
        // waitForValidConnection block later callers until recovery ends.
        if (hasExceptionListener && _state == _CONNECTED_)
          _state = _DISCONNECTED_;

        exceptionListener = _connectionListener;
      }

      if (exceptionListener == null)
        return;

      exceptionListener.onException(exception);
    }
  }

  
  /**
   * Ends a successful recovery. A CLOSED state is kept, and notifyAll wakes threads waiting in
   * waitForValidConnection and _setRecovery.
   */
  private void _setConnectionActive()
  {
    synchronized (_lock)
    {
      if (_state != _CLOSED_)
      {
        _state = _CONNECTED_;
        _lock.notifyAll();
      }
    }
  }
  
  /**
   * Ends a failed recovery. Woken threads in waitForValidConnection then throw
   * IllegalStateException when they check for closed, and a waiting _setRecovery returns.
   */
  private void _setConnectionClosed()
  {
    synchronized (_lock)
    {
      _state      = _CLOSED_;
      _connection = null;
      _lock.notifyAll();
    }
  }

  /**
   * Claims the recovery role. It waits out any recovery already running, then sets RECOVERY unless
   * the connection closed meanwhile. An interrupt is recorded but the wait keeps looping, so the
   * exception is thrown only once the other recovery has ended.
   */
  private void _setRecovery()
    throws JMSException
  {
    JMSException interruptionEx = null;

    synchronized (_lock)
    {
      if (_state == _CLOSED_)
        return;

      while (_state == _RECOVERY_)
      {
        try 
        { 
          _lock.wait();
        } 
        catch (InterruptedException ie) 
        {
          interruptionEx = new JMSException("InterruptedException has occurred ", null);
          interruptionEx.setLinkedException(ie);
        }
      }

      if (interruptionEx != null)
        throw interruptionEx;

      if (_state == _CLOSED_)
        return;

      _state = _RECOVERY_;
    }
  }

  /**
   * Runs after _setRecovery has set RECOVERY. New callers then block in waitForValidConnection
   * before they increment _busyCount, so the count can only fall, and this returns once every
   * in-flight call has released its slot. An interrupt is thrown only after the count reaches
   * zero.
   */
  private void _waitForFinished()
    throws JMSException
  {
    JMSException interruptionEx = null;

    synchronized (_lock)
    {
      while (_busyCount > 0)
      {
        try 
        {
          _lock.wait();
        } 
        catch (InterruptedException ie)
        {
          interruptionEx =new JMSException("InterruptedException has occurred ", null);
          interruptionEx.setLinkedException(ie);
        }
      }

      if (interruptionEx != null)
        throw interruptionEx;
    }
  }

  // session type: 0 = generic, 1 = queue, 2 = topic
  private Session _createTibjmsSession(Connection connection, boolean transacted, int acknowledgeMode, int type)
    throws JMSException
  {
    Session session = null;

    // Topic and queue types cast the connection to the matching subinterface. Any other value
    // creates a plain session.
    if (type == _TOPIC_)
      session = ((TopicConnection)connection).createTopicSession(transacted, acknowledgeMode);
    else if (type == _QUEUE_)
      session = ((QueueConnection)connection).createQueueSession(transacted, acknowledgeMode);
    else
      session = connection.createSession(transacted, acknowledgeMode);

    return session;
  }
  
  /**
   * Retry loop behind getClientID, setClientID, getMetaData, start and stop. Each pass takes a
   * busy slot, snapshots _connection under _lock and calls it outside the lock. A JMSException
   * either propagates from onJMSException or falls through to a sleep and another pass, whose
   * waitForValidConnection blocks until recovery ends. Example: start() during a failover gets a
   * failure exception, sleeps, waits, then succeeds on the new connection.
   */
  private Object _invoke(int method, Object... params)
    throws JMSException
  {
    Object invocationResult = null;

    do
    {
      waitForValidConnection(true);

      try
      {
        Connection connection = null;
        synchronized (_lock)
        {
          // A start on a started connection and a stop on a stopped one return at once, and the
          // finally block still releases the busy slot.
          if ((method == _START_ && _started == true) || (method == _STOP_ && _started == false))
            return null;

          if (_connection == null)
            throw new javax.jms.IllegalStateException("Connection closed");

          connection = _connection;
        }

        switch (method)
        {
          case _GETCLIENTID_:
            invocationResult = connection.getClientID();
            return invocationResult;

          case _GETMETADATA_:
            invocationResult = connection.getMetaData();
            return invocationResult;

          case _SETCLIENTID_:
            connection.setClientID((String)params[0]);
            break;

          case _START_:
            connection.start();
            break;

          case _STOP_:
            connection.stop();
            break;

          default:
            throw new RuntimeException("Invalid Connection's method: " + method);
        }

        // Recorded only after the call succeeds, and only if close has not cleared _connection
        // meanwhile, so _resetConnection replays only what succeeded.
        if (method == _START_ || method == _STOP_ || method == _SETCLIENTID_)
        {
          synchronized (_lock)
          {
            if (_connection == null)
              throw new javax.jms.IllegalStateException("Connection closed");

            if (method == _START_)
              _started = true;
            else if (method == _STOP_)
              _started = false;
            else
              _clientID = (String)params[0];
          }
        }

        return invocationResult;
      }
      catch (JMSException jmse)
      {
        onJMSException(jmse);
      }
      finally
      {
        finishUsingConnection();
      }

      TibjmsUFOxUtil.sleepOnRecovery();
    }
    while (true);
  }

  /**
   * Moves everything onto a freshly created connection, in this order. The old connection is
   * closed first, and the client ID is set before any other use of the new one, as JMS requires.
   * Each registered session is then recreated with its saved transacted flag and acknowledge mode
   * and swapped into its wrapper. The connection is started only if it was running before, and
   * only then is it published in _connection for other threads.
   */
  private void _resetConnection(Connection connection)
    throws JMSException
  {
    Connection oldConnection = null;
    boolean started = false;
    String clientID = null;

    if (connection == null)
      throw new JMSException("null parameter");

    synchronized (_lock)
    {
      oldConnection = _connection;
      started = _started;
      clientID = _clientID;
    }

    oldConnection.close();

    // set the clientID
    if (clientID != null)
      connection.setClientID(clientID);

    // create all existing tibjms sessions
    Session session = null;
    TibjmsUFOSession ufoSession = null;
    int type = _GENERIC_;

    for(int i = 0; i < _sessions.size(); i++)
    {
      ufoSession = _sessions.get(i);

      // TopicSession is tested before QueueSession, so a wrapper that implements both is rebuilt
      // as a topic session.
      if (ufoSession instanceof TopicSession)
        type = _TOPIC_;
      else
      if (ufoSession instanceof QueueSession)
        type = _QUEUE_;
      else
        type = _GENERIC_;

      // create new underlying Tibjms session and update old session
      session = _createTibjmsSession(connection, ufoSession.getUFOTransacted(), ufoSession.getUFOAckMode(), type);
      ufoSession.resetSession(session);
    }

    if (started)
      connection.start();

    connection.setExceptionListener(this._exceptionListener);

    synchronized (_lock)
    {
      _connection = connection;
    }
  }

  /**
   * Snapshot taken under _lock. close nulls the field, which turns any later use into
   * IllegalStateException.
   */
  protected Connection _getConnection()
    throws JMSException
  {
    Connection connection = null;

    synchronized (_lock)
    {
      if (_connection == null)
        throw new javax.jms.IllegalStateException("Connection closed");

      connection = _connection;
    }

    return connection;
  }

  /**
   * Same pattern for the factory, which close also clears.
   */
  protected TibjmsUFOxCF _getFactory()
    throws JMSException
  {
    TibjmsUFOxCF factory = null;
    
    synchronized (_lock)
    {
      if (_factory == null)
        throw new javax.jms.IllegalStateException("Connection closed");

      factory = _factory;
    }

    return factory;
  }
  
  /**
   * Same retry pattern as _invoke. The wrapper is registered only while _connection is still set,
   * so a session built during a concurrent close is not added to _sessions. The resulting
   * IllegalStateException passes through onJMSException, which rethrows it.
   */
  protected TibjmsUFOSession _createSession(int sessionType, boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    Connection connection = null;
    Session session = null;
    TibjmsUFOSession ufoSession = null;
    
    do
    { 
      waitForValidConnection(true);

      try
      {
        connection = _getConnection();
        session = _createTibjmsSession(connection, transacted, acknowledgeMode, sessionType);

        // _GENERIC_ gives a plain session wrapper, _TOPIC_ a topic wrapper, and any other value a
        // queue wrapper.
        if (sessionType == _GENERIC_)
          ufoSession = new TibjmsUFOSession(this, session, transacted, acknowledgeMode);
        else
        if (sessionType == _TOPIC_)
          ufoSession = new TibjmsUFOTopicSession(this, session, transacted, acknowledgeMode);
        else
          ufoSession = new TibjmsUFOQueueSession(this, session, transacted, acknowledgeMode);

        synchronized (_lock)
        {
          if (_connection == null)
            throw new javax.jms.IllegalStateException("Connection closed");

          register(ufoSession);
        }
        
        break;
      }
      catch (JMSException jmse)
      {
        onJMSException(jmse);
      }
      finally
      {
        finishUsingConnection();
      }

      TibjmsUFOxUtil.sleepOnRecovery();
    }
    while (true);

    return ufoSession;
  }
  
  /**
   * Starts CONNECTED with the given underlying connection. Within this class the internal listener
   * is attached to an underlying connection only by setExceptionListener and _resetConnection. The
   * credentials are kept so that recoverConnection can reconnect.
   */
  TibjmsUFOConnection(TibjmsUFOxCF factory, Connection connection, String userName, String password)
  {
    _factory    = factory;
    _connection = connection;
    _userName   = userName;
    _password   = password;
  }
  
  /**
   * Gate for all connection work. It blocks while DISCONNECTED or RECOVERY, except that a thread
   * inside a callback, or any thread when the factory does not block on recovery, gets
   * TibjmsUFOConnectionFailureException at once. checkClosed=false lets close pass after the
   * connection was nulled. Each successful return increments _busyCount and must be paired with
   * finishUsingConnection, or recovery waits forever in _waitForFinished.
   */
  void waitForValidConnection(boolean checkClosed)
    throws JMSException
  {
    JMSException interruptionEx = null;
     
    synchronized(_lock)
    {
      // block connection requests and all activity until connection is re-established
      while(_state == _DISCONNECTED_ || _state == _RECOVERY_)
      {
        if ((TibjmsUFOInCallback.get()) || (_factory != null && _factory._blockingOnRecovery == false))
          throw new TibjmsUFOConnectionFailureException("Connection Failed");

        try 
        {
          _lock.wait(); 
        }
        catch (InterruptedException ie)
        {
          interruptionEx =new JMSException("InterruptedException has occurred ", null);
          interruptionEx.setLinkedException(ie);
          throw interruptionEx;
        }
      }
      
      if (_connection == null && checkClosed)
        throw new javax.jms.IllegalStateException("Connection closed");

      _busyCount++;
    }       
  }
  
  /**
   * Releasing the last slot wakes _waitForFinished. Other waiters on _lock wake too, recheck their
   * condition and wait again.
   */
  void finishUsingConnection()
  {
    synchronized(_lock)
    {
      _busyCount--;
      if (_busyCount <= 0)
        _lock.notifyAll();
    }
  }
  
  /**
   * Turns an error into TibjmsUFOConnectionFailureException, with the original linked, when the
   * underlying connection reports that it is disconnected and this wrapper is not closed.
   * Otherwise it returns the error unchanged, or IllegalStateException once the connection is
   * gone.
   */
  JMSException refineException(JMSException ex)
  {
    boolean disconnected = false;
    JMSException refinedException = null;
    TibjmsConnection connection = null;

   synchronized (_lock)
    {
      connection = (TibjmsConnection)_connection;
    }

    if (connection == null)
      return new javax.jms.IllegalStateException("Connection closed");
    
    if (connection.isDisconnected())
      disconnected = true;

    synchronized (_lock)
    {
      if ((_state != _CLOSED_) && (disconnected))
      {
        // As in the internal listener, only a connection with a user listener moves to
        // DISCONNECTED. No notify is needed, because that state only makes other threads wait.
        if (_connectionListener != null && _state == _CONNECTED_)
          _state = _DISCONNECTED_;

        // do not notify here
        refinedException = new TibjmsUFOConnectionFailureException("Connection Failed");
        refinedException.setLinkedException(ex);
      }
    }

    if (refinedException != null)
      return refinedException;
    else
      return ex;
  }
  
  /**
   * Returns normally, which tells the caller to retry, only for a connection failure outside a
   * callback when the factory blocks on recovery or is already gone. Every other case throws the
   * refined exception.
   */
  void onJMSException(JMSException ex)
    throws JMSException
  {
    JMSException newEx = refineException(ex);
    
    if (newEx instanceof TibjmsUFOConnectionFailureException && TibjmsUFOInCallback.get() == false)
    {
      synchronized(_lock)
      {
        if (_factory != null && _factory._blockingOnRecovery == false)
          throw newEx;
      }
    }
    else
      throw newEx;
  }
  
  /**
   * Ignores null. It removes only the first matching entry, so a session registered twice keeps
   * one entry.
   */
  void unregister(TibjmsUFOSession session)
  {
    if (session == null)
      return;
    
    synchronized(_sessions)
    {
      if (_sessions.isEmpty() == false)
        _sessions.remove(session);
    }    
  }
  
  /**
   * Ignores null. Duplicates are not filtered out.
   */
  void register(TibjmsUFOSession session)
  {
    if (session == null)
      return;
    
    synchronized(_sessions)
    {
      _sessions.add(session);
    }         
  }
  
  boolean isClosed()
  {
    synchronized(_lock)
    {
      if (_state == _CLOSED_)
        return true;
      else
        return false;
    }
  }

  
  /**
   * Connection consumers are not provided, and all four factory methods throw JMSException.
   */
  public ConnectionConsumer createConnectionConsumer(Destination destination, String selector, ServerSessionPool sessionPool, int messageMax)
      throws JMSException
  {
    throw new JMSException("createConnectionConsumer is not supported");
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subName, String selector, ServerSessionPool sessionPool, int messageMax)
      throws JMSException
  {
    throw new JMSException("createDurableConnectionConsumer is not supported");
  }

  public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
      throws JMSException
  {
    throw new JMSException("createSharedConnectionConsumer is not supported");
  }

  public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subName, String selector, ServerSessionPool sessionPool, int messageMax)
      throws JMSException
  {
    throw new JMSException("createSharedDurableConnectionConsumer is not supported");
  }

  public String getClientID()
    throws JMSException
  {
    return (String)_invoke(_GETCLIENTID_);
  }

  public void setClientID(String clientID)
    throws JMSException
  {
    _invoke(_SETCLIENTID_, clientID);
  }

  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    return (ConnectionMetaData)_invoke(_GETMETADATA_);
  }
  
  /**
   * Returns the application's listener, not the internal forwarding one, after passing the usual
   * gate.
   */
  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    waitForValidConnection(true);
    
    ExceptionListener listener = null;
    
    try
    {
      synchronized (_lock)
      {
        if (_connection == null)
          throw new javax.jms.IllegalStateException("Connection closed");

        listener = _connectionListener;
      }
    }
    finally
    {
      finishUsingConnection();
    }
    
    return listener;
  }

  public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return _createSession(_GENERIC_, transacted, acknowledgeMode);
  }

  public Session createSession()
    throws JMSException
  {
    return _createSession(_GENERIC_, false, Session.AUTO_ACKNOWLEDGE);
  }
  
  /**
   * Example: SESSION_TRANSACTED yields a transacted session, and any other mode yields a
   * non-transacted session with that mode.
   */
  public Session createSession(int acknowledgeMode)
    throws JMSException
  {
    boolean transacted = acknowledgeMode == Session.SESSION_TRANSACTED;
    return _createSession(_GENERIC_, transacted, acknowledgeMode);
  }  
  
  /**
   * The underlying connection always receives _exceptionListener, which forwards to the stored
   * listener. Passing null keeps the internal listener installed but stops forwarding and stops
   * failures from being marked DISCONNECTED.
   */
  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    Connection connection = null;
     
    waitForValidConnection(true);
    
    try
    {
      synchronized (_lock)
      {
        if (_connection == null)
          throw new javax.jms.IllegalStateException("Connection closed");
        
        _connectionListener = listener;  
        connection = _connection;
      }
      
      if (connection != null)
        connection.setExceptionListener(_exceptionListener);  
    }
    finally
    {
      finishUsingConnection();
    }
  }

  public void start()
    throws JMSException
  {
    _invoke(_START_);
  }
  
  public void stop()
    throws JMSException
  {
    _invoke(_STOP_);
  }
  
  /**
   * A close during recovery waits in the gate until recovery ends. checkClosed=false lets a second
   * close through; that call sees CLOSED and returns, while its finally block still balances
   * _busyCount and skips unregistering because factory reads as null. The state becomes CLOSED
   * before the underlying connection is closed, so a listener callback or refineException set off
   * by that close does not mark it DISCONNECTED.
   */
  public void close()
    throws JMSException
  {
    TibjmsUFOxCF factory = null;
    Connection connection = null;
    
    waitForValidConnection(false);
    
    try
    {
      synchronized(_lock)
      {
        connection = _connection;
        factory = _factory;
        if (_state != _CLOSED_)
          _state = _CLOSED_;
        else
          return;
      }
      
      if (connection != null)
        connection.close(); 
    }
    finally
    {
      if (factory != null)
        factory.unregister(this);

      synchronized (_lock)
      {
        _factory = null;
        _connection = null;

        synchronized (_sessions)
        {
          _sessions.clear(); // do not need the tibjms sessions any more
        }
        
        _connectionListener = null;
        _exceptionListener = null;
      }
      
      finishUsingConnection();
    }
  }

  /**
   * Like the other calls it may block during recovery. inUse ensures finishUsingConnection runs
   * only when the gate was passed, and any failure prints a null connection.
   */
  public String toString()
  {
    
    Connection connection = null;
    boolean inUse = false;
    
    try
    {
      waitForValidConnection(true);
      inUse = true;
      connection = _getConnection();
    }
    catch(JMSException jmse)
    {
      // ignore and print null for now
    }
    finally{
      if (inUse)
        finishUsingConnection();
    }

    return "UFOConnection" + "[connection=" + connection + "]"; 
  }
  

  /**
   * If the connection is closed before or during the drain, this returns without changing
   * anything. Otherwise the finally block leaves the connection either CONNECTED or CLOSED, so
   * threads parked in waitForValidConnection are released either way. With an attempt count of
   * zero, no attempt runs and the old connection is made active again.
   */
  public void recoverConnection()
     throws JMSException 
   {
    /*
     *  The sequence:
     *   1.  block requests, inCallback is ok to execute. Detect shutdown
     *   2.  wait for all JMS requests to be finished
     *   3.  recovery attempt
     *   4.  restore client Id, listeners, sessions, unblock connection 
     *   5.  check on blocked threads to pickup new connection and state, unblock them 
     */

     TibjmsConnection oldConnection = null;
     TibjmsConnection newConnection = null;
     JMSException recoveryEx = null;
     int attemptCount = 0;
     int attemptDelay = 0;

     _setRecovery();
     _waitForFinished();
     
     synchronized(_lock)
     {
       if (_state == _CLOSED_)
         return;

       // recovery configuration
       attemptCount = _factory._recoveryAttemptCount;
       attemptDelay = _factory._recoveryAttemptDelay;
     }
     
     try
     {
       for(int i = 0; i < attemptCount; i++)
       {
         recoveryEx = null;

         // calculate random delay in milliseconds
         try
         {
           // Each attempt sleeps attemptDelay plus 0 to 99 ms of jitter. Example: with
           // attemptDelay 500 and nextDouble 0.437, millisec is 43 and the sleep is 543 ms.
           double val = new Random().nextDouble();
           int millisec = (int)(val*100);
           Thread.sleep(attemptDelay + millisec);

         }
         catch (InterruptedException ie)
         {
           // The interrupt flag is restored and recovery stops. Because recoveryEx is set, the
           // finally block then marks the connection closed.
           Thread.currentThread().interrupt();
           recoveryEx = new JMSException("InterruptedException has occurred ", null);
           recoveryEx.setLinkedException(ie);
           throw recoveryEx;
         }

         try
         {
           newConnection = null;

           synchronized (_lock)
           {
             if (_connection != null)
               oldConnection = (TibjmsConnection)_connection;
           }

           // If the connection was nulled meanwhile, recovery ends as closed.
           if (oldConnection == null)
           {
             recoveryEx = new javax.jms.IllegalStateException("Connection closed");
             break;
           }

           newConnection = _factory.createTibjmsConnection(_userName, _password, true);       

           _resetConnection(newConnection);

           recoveryEx = null;
           break;
         } 
         catch (JMSException ex)
         {
           // A partly built connection is closed, and any error from that close is ignored.
           // Earlier failures are retried; the last one is rethrown, and the finally block marks
           // the connection closed.
           try
           {
             if (newConnection != null)
               newConnection.close();
           }
           catch (JMSException closeEx)
           {}

           if (i == attemptCount-1)
           {
             recoveryEx = ex;
             throw recoveryEx;
           }
         } 
       }
     }
     finally
     {
       if (recoveryEx == null)
         _setConnectionActive();
       else
         _setConnectionClosed();
     }
   } 
}
