package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;

/*module*/
class TibjmsUFOSession implements Session, TibjmsUFOxConst
{

   /**
    * Connection wrapper that owns this session. It is null once the session is closed, and
    * _getConnection then throws "Session closed".
    */
   protected TibjmsUFOConnection     _connection = null;
   /**
    * Current delegate session. resetSession replaces it after failover, and close or markClosed
    * set it to null.
    */
   protected Session                 _session = null;
   /**
    * Guards _connection, _session, _closed, _listener and _msgListener. The child lists have their
    * own monitors. When both are held, _lock is taken first and the list monitor second, in the
    * create methods and in close alike.
    */
   protected transient Object        _lock = new Object();
   protected boolean                 _closed = false;
   /**
    * Children of this session are kept here so resetSession can rebuild each one on a new delegate
    * session.
    */
   protected LinkedList<TibjmsUFOMessageProducer> _producers =
      new LinkedList<TibjmsUFOMessageProducer>();
   protected LinkedList<TibjmsUFOMessageConsumer> _consumers =
      new LinkedList<TibjmsUFOMessageConsumer>();
   protected LinkedList<TibjmsUFOQueueBrowser> _browsers =
      new LinkedList<TibjmsUFOQueueBrowser>();
   protected LinkedList<TibjmsUFODestination> _tempDests =
      new LinkedList<TibjmsUFODestination>();
   protected boolean                 _transacted = false;
   protected int                     _ackMode = Session.AUTO_ACKNOWLEDGE;
   /**
    * The internal wrapper installed on the delegate session. It is kept so resetSession can
    * install the same wrapper on the replacement session.
    */
   protected MessageListener         _listener = null;
   /**
    * The application's listener, which the wrapper calls with converted messages.
    * getMessageListener returns this one, not the wrapper.
    */
   protected MessageListener         _msgListener = null;
   /**
    * Moves EMPTY to ACTIVE on delivery in a transacted session, and ACTIVE to ROLLBACKONLY in
    * resetSession. Commit and rollback bring it back to EMPTY.
    */
   protected int                     _transState = _TRANSACTION_EMPTY;

   private static final int _TRANSACTION_EMPTY         = 0;
   private static final int _TRANSACTION_ACTIVE        = 1;
   private static final int _TRANSACTION_ROLLBACKONLY  = 2;


   /**
    * Opcodes 0 to 7 are handled only by _createMessage and 8 to 13 only by _invoke. Passing one to
    * the other method reaches its default branch and throws RuntimeException.
    */
   private static final int _CREATEBYTESMSG_                  = 0;
   private static final int _CREATEMAPMSG_                    = 1;
   private static final int _CREATEMSG_                       = 2;
   private static final int _CREATEOBJECTMSG_                 = 3;
   private static final int _CREATEOBJECTMSGWITHOBJECT_       = 4;
   private static final int _CREATESTREAMMSG_                 = 5;
   private static final int _CREATETEXTMSG_                   = 6;
   private static final int _CREATETEXTMSGWITHTEXT_           = 7;
   private static final int _CREATEQUEUE_                     = 8;
   private static final int _CREATETOPIC_                     = 9;
   private static final int _GETACKNOWLEDGEMODE_              = 10;
   private static final int _GETTRANSACTED_                   = 11;
   private static final int _GETMESSAGELISTENER_              = 12;
   private static final int _SETMESSAGELISTENER_              = 13;

   /**
    * Sits between the delegate session and the application listener. It marks a transaction active
    * and wraps each delivered message before passing it on.
    */
   private class InternalMessageListener implements MessageListener
   {
      public InternalMessageListener()
      {
      }

      public void onMessage(Message msg)
      {
         TibjmsUFOConnection connection;
         connection = null;
         // A JMSException here leaves connection null, so the message is not passed to the
         // application listener at all.
         try
         {
            connection = _getConnection();
            if (getUFOTransacted() == true)
               setTransactionActive();
         } catch (JMSException jmsex) {
         }
         MessageListener ml;
         // The listener is read under _lock because setMessageListener may replace it from another
         // thread.
         synchronized(_lock)
         {
            ml = _msgListener;
         }
         if (connection != null && ml != null)
         {
            // The callback flag is cleared in finally, so it does not stay set on this thread if
            // the application listener throws.
            TibjmsUFOInCallback.set(true);
            try
            {
               ml.onMessage(TibjmsUFOMessage.convertJMSMessage(connection, msg));
            }
            finally
            {
               TibjmsUFOInCallback.set(false);
            }
         }
      }
   }

  /**
   * Runs a simple Session call against the current delegate and retries it across failover. Only
   * the Session methods listed in the switch are accepted.
   */
  protected Object _invoke(int func, Object... params)
     throws JMSException
   {
      TibjmsUFOConnection connection = null;
      Session session = null;
      Object result = null;

      // Each pass waits for a usable connection and calls the delegate. A JMSException goes to
      // onJMSException and the loop sleeps and tries again. The break inside try still runs
      // finally, so every waitForValidConnection is matched by one finishUsingConnection. The
      // sleep runs only after a failed pass.
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            // A closed session throws IllegalStateException here. Being a JMSException, it is
            // handed to onJMSException like a delegate failure.
            session = _getSession();
            switch (func)
            {
               // Session's methods:
            case _GETMESSAGELISTENER_:
               result = _msgListener;
               break;

            case _SETMESSAGELISTENER_:
               // A new wrapper is built on every call. It is set on the delegate first and
               // recorded only afterwards, once the session is seen still open under _lock.
               InternalMessageListener listener;
               listener = new InternalMessageListener();
               session.setMessageListener(listener);
               synchronized(_lock)
               {
                  if (_session == null)
                     throw new javax.jms.IllegalStateException("Session closed");
                  _listener = listener;
                  _msgListener = (MessageListener)params[0];
               }
               break;

            case _GETACKNOWLEDGEMODE_:
               result = new Integer(session.getAcknowledgeMode());
               break;

            case _GETTRANSACTED_:
               result = new Boolean(session.getTransacted());
               break;

            case _CREATEQUEUE_:
               // The casts assume the delegate is a TIBCO EMS session. Any other provider's
               // destination fails with ClassCastException, which is not retried.
               result = new TibjmsUFOQueue(
                  (TibjmsQueue)session.createQueue((String)params[0]));
               break;

            case _CREATETOPIC_:
               result = new TibjmsUFOTopic(
                  (TibjmsTopic)session.createTopic((String)params[0]));
               break;

            default:
               // A RuntimeException is not a JMSException, so it leaves the retry loop at once.
               throw new RuntimeException("Invalid Session's method: "+func);
            }
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      } // while

      return result;
   }

   /**
    * Creates a message on the current delegate, with the same retry loop as _invoke. The result is
    * converted using the connection of the pass that succeeded.
    */
   protected Object _createMessage(int func, Object... params)
      throws JMSException
   {
      Session delegate;
      Object result;
      TibjmsUFOConnection connection;
      result = null;
      connection = null;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            Message msg = null;
            switch (func)
            {
            case _CREATEBYTESMSG_:
               msg = delegate.createBytesMessage();
               break;
            case _CREATEMAPMSG_:
               msg = delegate.createMapMessage();
               break;
            case _CREATEMSG_:
               msg = delegate.createMessage();
               break;
            case _CREATEOBJECTMSG_:
               msg = delegate.createObjectMessage();
               break;
            case _CREATEOBJECTMSGWITHOBJECT_:
               msg = delegate.createObjectMessage((Serializable)params[0]);
               break;
            case _CREATESTREAMMSG_:
               msg = delegate.createStreamMessage();
               break;
            case _CREATETEXTMSG_:
               msg = delegate.createTextMessage();
               break;
            case _CREATETEXTMSGWITHTEXT_:
               msg = delegate.createTextMessage((String)params[0]);
               break;
            default:
               throw new RuntimeException("Invalid Session's method: "+func);
            }
            result = TibjmsUFOMessage.convertJMSMessage(connection, msg);
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
      return result;
   }

   /**
    * Only EMPTY becomes ACTIVE. A ROLLBACKONLY state set by resetSession is never downgraded by
    * new deliveries.
    */
   void setTransactionActive()
   {
      if (_transState == _TRANSACTION_EMPTY)
         _transState = _TRANSACTION_ACTIVE;
   }

   /**
    * Builds a raw delegate consumer for each kind. _TOPIC_ needs a TopicSession and _QUEUE_ needs
    * a QueueSession, otherwise the cast throws. For _GENERIC_ with shared true the destination
    * must be a Topic. subName is used only in that shared case.
    */
   private MessageConsumer _createTibjmsConsumer(Session session, Destination delegate,
                                    String selector, boolean noLocal, int type, String subName, boolean shared)
      throws JMSException
   {
      MessageConsumer consumer = null;
      if (type == _TOPIC_)
         consumer =((TopicSession)session).createSubscriber((Topic)delegate, selector, noLocal);
      else
      {
         if (type == _QUEUE_)
            consumer =((QueueSession)session).createReceiver((Queue)delegate, selector);
         else
         {
            if (shared == true)
               consumer = session.createSharedConsumer((Topic)delegate, subName, selector);
            else
               consumer = session.createConsumer(delegate, selector, noLocal);
         }
      }
      return consumer;
   }

   /**
    * Takes a snapshot under _lock, so callers work on one connection even if close runs at the
    * same time.
    */
   protected TibjmsUFOConnection _getConnection()
      throws JMSException
   {
      TibjmsUFOConnection con;
      synchronized(_lock)
      {
         if (_connection == null)
            throw new javax.jms.IllegalStateException("Session closed");
         con = _connection;
      }
      return con;
   }

   /**
    * Takes a snapshot of the delegate under _lock. After resetSession, later calls see the new
    * session.
    */
   protected Session _getSession()
      throws JMSException
   {
      Session session;
      synchronized(_lock)
      {
         if (_session == null)
            throw new javax.jms.IllegalStateException("Session closed");
         session = _session;
      }
      return session;
   }

   /**
    * Creates a wrapped producer, retried across failover. A null destination gives an unidentified
    * producer.
    */
   protected TibjmsUFOMessageProducer _createProducer(
      Destination destination)
      throws JMSException
   {
      Session delegate = null;
      TibjmsUFOMessageProducer producer = null;
      TibjmsUFODestination dest;
      TibjmsUFOConnection connection = null;
      int type = _GENERIC_;
      // A non-UFO destination is rejected because the delegate needs the wrapped destination from
      // getJMSDestination.
      if (destination != null &&
          destination instanceof TibjmsUFODestination == false)
         throw new InvalidDestinationException("Invalid or foreign destination");
      dest = (TibjmsUFODestination)destination;
      // The destination's kind decides first, and the session's own subtype is the fallback. For
      // example, a null destination on a TopicSession gives a topic publisher, and a Queue on any
      // session gives a queue sender.
      if ((dest != null && dest instanceof Topic) || this instanceof TopicSession)
         type = _TOPIC_;
      else // topic
      {
         if ((dest != null && dest instanceof Queue) || this instanceof QueueSession)
            type = _QUEUE_;
      } // queue

      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            MessageProducer mp;

            if (dest != null)
               mp = delegate.createProducer(dest.getJMSDestination());
            else
               mp = delegate.createProducer(null);
            if (type == _GENERIC_)
            {
               producer = new TibjmsUFOMessageProducer(connection, this,
                                                    mp, dest);
            }
            else // queue or topic
            {
               if (type == _TOPIC_)
               {
                  producer = new TibjmsUFOTopicPublisher(connection, this,
                                                      mp, dest);
               }
               else
               {
                   producer = new TibjmsUFOQueueSender(connection, this, mp, dest);
               } //
            } // queue or topic
            // Re-checking _session under _lock keeps a producer from being registered into a
            // session that closed while it was being built. close clears the lists under the same
            // lock.
            synchronized(_lock)
            {
               if (_session == null)
                  throw new javax.jms.IllegalStateException("Session closed");
               registerProducer(producer);
            }
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
      return producer;
   }

   /**
    * Creates a wrapped consumer, retried across failover. Unlike producers, a null destination is
    * rejected. All creation parameters are stored in the wrapper so resetSession can create it
    * again.
    */
   protected TibjmsUFOMessageConsumer _createConsumer(
      int type,
      Destination destination,
      String selector,
      boolean noLocal,
      String subName, boolean shared)
      throws JMSException
   {
      Session delegate = null;
      TibjmsUFOMessageConsumer consumer = null;
      TibjmsUFODestination dest;
      MessageConsumer delegateConsumer;
      TibjmsUFOConnection connection = null;
      if (destination == null)
         throw new InvalidDestinationException("Destination is null");
      if (destination instanceof TibjmsUFODestination == false)
         throw new InvalidDestinationException("Invalid or foreign destination");
      dest = (TibjmsUFODestination)destination;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            delegateConsumer = _createTibjmsConsumer(delegate, dest.getJMSDestination(),
                                     selector, noLocal, type, subName, shared);
            if (type == _GENERIC_ ) consumer = new TibjmsUFOMessageConsumer(connection, this,
                             delegateConsumer, dest, selector, noLocal, subName ,shared);
            else
            {
               if (type == _TOPIC_)
                  consumer = new TibjmsUFOTopicSubscriber(connection, this,
                                                         delegateConsumer, dest, selector, noLocal);
               else
                  consumer = new TibjmsUFOQueueReceiver(connection, this,
                                                         delegateConsumer, dest, selector, noLocal);
            }

            // Same closed-session re-check as for producers before the consumer is recorded.
            synchronized(_lock)
            {
               if (_session == null)
                  throw new javax.jms.IllegalStateException("Session closed");
               registerConsumer(consumer);
            }
            break;

         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }

         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
       }
      return consumer;
   }

   /**
    * Creates a wrapped browser, retried across failover. Only UFO queues are accepted, and the
    * selector is kept for resetSession.
    */
   protected TibjmsUFOQueueBrowser _createBrowser(Queue queue, String messageSelector)
      throws JMSException
   {
      Session delegate = null;
      TibjmsUFOQueueBrowser browser = null;
      TibjmsUFOQueue que;
      QueueBrowser delegateBrowser;
      TibjmsUFOConnection connection = null;
      if (queue == null)
         throw new InvalidDestinationException("Queue is null");
      if (queue instanceof TibjmsUFOQueue == false)
         throw new InvalidDestinationException("Invalid or foreign queue");
      que = (TibjmsUFOQueue)queue;

      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            delegateBrowser = delegate.createBrowser((Queue)que.getJMSDestination(), messageSelector);
            browser = new TibjmsUFOQueueBrowser(connection, this, delegateBrowser, que, messageSelector);
            synchronized(_lock)
            {
               if (_session == null)
                  throw new javax.jms.IllegalStateException("Session closed");
               registerBrowser(browser);
            }
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }

         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
       }
      return browser;
   }

   /**
    * A new session starts open, with no listener and an EMPTY transaction state.
    */
   TibjmsUFOSession(TibjmsUFOConnection connection, Session delegate, boolean transacted, int ackMode)
   {
      _connection = connection;
      _session = delegate;
      _transacted = transacted;
      _ackMode = ackMode;
   }

   /**
    * These accessors return stored values directly, without waiting for a valid connection or
    * calling the delegate.
    */
   boolean getUFOTransacted()
   {
      return _transacted;
   }

   int getUFOAckMode()
   {
      return _ackMode;
   }

   MessageListener getUFOMessageListener()
   {
      return _msgListener;
   }

   /**
    * Null is ignored. Adding the same wrapper twice stores it twice, and unregister removes only
    * the first match.
    */
   void registerConsumer(TibjmsUFOMessageConsumer consumer)
   {
      if (consumer == null)
        return;
      synchronized(_consumers)
      {
         _consumers.add(consumer);
      }
   }

   void unregisterConsumer(TibjmsUFOMessageConsumer consumer)
   {
      if (consumer == null)
        return;
      synchronized(_consumers)
      {
         if (_consumers.isEmpty() == false)
            _consumers.remove(consumer);
      }
   }

   void registerProducer(TibjmsUFOMessageProducer producer)
   {
      if (producer == null)
        return;
      synchronized(_producers)
      {
         _producers.add(producer);
      }
   }

   void unregisterProducer(TibjmsUFOMessageProducer producer)
   {
      if (producer == null)
        return;
      synchronized(_producers)
      {
         if (_producers.isEmpty() == false)
            _producers.remove(producer);
      }
   }

   void registerBrowser(TibjmsUFOQueueBrowser browser)
   {
      if (browser == null)
        return;
      synchronized(_browsers)
      {
         _browsers.add(browser);
      }
   }

   void unregisterBrowser(TibjmsUFOQueueBrowser browser)
   {
      if (browser == null)
        return;
      synchronized(_browsers)
      {
         if (_browsers.isEmpty() == false)
            _browsers.remove(browser);
      }
   }

   void registerTempDestination(TibjmsUFODestination dest)
   {
      if (dest == null)
        return;
      synchronized(_tempDests)
      {
         _tempDests.add(dest);
      }
   }

   void unregisterTempDestination(TibjmsUFODestination dest)
   {
      if (dest == null)
        return;
      synchronized(_tempDests)
      {
         if (_tempDests.isEmpty() == false)
            _tempDests.remove(dest);
      }
   }

   /**
    * Moves every child of this session onto a new delegate session after failover. A null session
    * is rejected before anything is changed.
    */
   void resetSession(Session session) throws JMSException
   {
      if (session == null)
         throw new JMSException("null parameter");
      Object obj = null;
      // The listener is installed first so deliveries on the new session reach the same wrapper.
      if (_listener != null)
        session.setMessageListener(_listener);
      int i;
      // recreate temp destinations
      Destination dest;
      // Temporary destinations are recreated before producers and consumers, which then pick up
      // the new delegate destination through getJMSDestination. Anything not a temporary queue is
      // recreated as a temporary topic.
      for (i = 0; i < _tempDests.size(); i++)
      {
         obj = _tempDests.get(i);
         if (obj instanceof TibjmsUFOTemporaryQueue)
            dest = session.createTemporaryQueue();
         else
            dest = session.createTemporaryTopic();
         ((TibjmsUFODestination)obj).resetDestination(dest);
      }

      // recreate MessageProducer's
      TibjmsUFODestination udest;
      MessageProducer mp;
      ListIterator iter;
      iter =  _producers.listIterator();
      obj = null;
      while (iter.hasNext())
      {
         obj = iter.next();
         udest = ((TibjmsUFOMessageProducer)obj).getUFODestination();
         // A producer whose destination has the temporary prefix but is not a tracked UFO
         // temporary wrapper has nothing to be recreated through. It is removed from the list and
         // not reset.
         if (udest != null &&
             udest.getAddress().startsWith(_TEMP_DEST_PREFIX) &&
             ((udest instanceof TibjmsUFOTemporaryQueue) == false) &&
             (udest instanceof TibjmsUFOTemporaryTopic) == false)
         {
            iter.remove();
            continue;
         }
         // A null destination is passed through, so an unidentified producer stays unidentified.
         mp = session.createProducer(
            (udest == null?null:udest.getJMSDestination()));
         ((TibjmsUFOMessageProducer)obj).resetProducer(mp);
      } // while

      // recreate MessageConsumer's
       int type = _GENERIC_;
       obj = null;
       for (i = 0; i < _consumers.size(); i++)
       {
          obj = _consumers.get(i);
          // The kind is taken from the wrapper's interface, so each consumer is rebuilt through
          // the same creation path as when it was first made.
          if (obj instanceof TopicSubscriber)
             type = _TOPIC_;
          else if (obj instanceof QueueReceiver)
             type = _QUEUE_;
          else type = _GENERIC_;

         MessageConsumer delegateConsumer = _createTibjmsConsumer(session,
                              ((TibjmsUFOMessageConsumer)obj).getUFODestination().getJMSDestination(),
                              ((TibjmsUFOMessageConsumer)obj).getUFOMessageSelector(),
                              ((TibjmsUFOMessageConsumer)obj).getUFONoLocal(),
                              type, ((TibjmsUFOMessageConsumer)obj).getUFOSubName(),
                              ((TibjmsUFOMessageConsumer)obj).getUFOShared());

         ((TibjmsUFOMessageConsumer)obj).resetConsumer(delegateConsumer);
       }

       // recreate QueueBrowser's
       obj = null;
       // Browsers are rebuilt with the stored queue and selector.
       for (i = 0; i < _browsers.size(); i++)
       {
          obj = _browsers.get(i);
          QueueBrowser qb = session.createBrowser(
             (Queue)((TibjmsUFOQueueBrowser)obj).getUFOQueue().getJMSDestination(),
             ((TibjmsUFOQueueBrowser)obj).getUFOMessageSelector());
          ((TibjmsUFOQueueBrowser)obj).resetBrowser(qb);
       }
       // set the session
       _session = session;
       // a transaction that was active across the switch can only be rolled back
       if (_transState == _TRANSACTION_ACTIVE)
          _transState = _TRANSACTION_ROLLBACKONLY;
   }

   /**
    * True as soon as close has started, since close sets _closed before closing the delegate.
    */
   boolean isClosed()
   {
      synchronized(_lock)
      {
         if (_closed == true)
            return true;
      }
      return false;
   }

   // called when the connection closes: the session is closed with it
   void markClosed()
   {
      synchronized(_lock)
      {
         _closed = true;
         _connection = null;
         _session = null;
      }
   }

//+++++++++++++++++++ Session 's methods implementation: +++++++++++++++

   /**
    * Create a QueueBrowser to peek at the message on the specified queue.
    *
    * @param queue        the queue to access
    *
    * @exception JMSException if JMS fails to create a QueueBrowser
    * due to this JMS provider-related error
    */
   public QueueBrowser createBrowser(Queue queue)
      throws JMSException
   {
      return _createBrowser(queue, null);
   }

   /**
    * Create a QueueBrowser to peek at the message on the specified queue.
    *
    * @param queue        the queue to access
    * @param messageSelector only messages with properties matching the
    *                message selector expression are delivered.
    *                A value of null or an empty string indicates that
    *                there is no message selector for the message consumer.
    *
    * @exception JMSException if JMS fails to create an InvalidSelectorException
    * due to an invalid message selector.
    * @exception JMSException if JMS fails to create a QueueBrowser
    * due to this JMS provider-related error
    */
   public QueueBrowser createBrowser(Queue queue, String messageSelector)
      throws JMSException
   {
      return _createBrowser(queue, messageSelector);
   }

   /**
    * Create a MessageConsumer for the specified destination.
    *
    * @param destination the destination to access
    *
    * @exception JMSException if JMS fails to create a MessageConsumer
    * due to this JMS provider-related error
    */
   public MessageConsumer createConsumer(Destination destination)
      throws JMSException
   {
      return _createConsumer(_GENERIC_, destination, null, false,null, false);
   }

   /**
    * Create a MessageConsumer for the specified destination.
    *
    * @param destination the destination to access
    * @param messageSelector only messages with properties matching the
    *                message selector expression are delivered.
    *                A value of null or an empty string indicates that
    *                there is no message selector for the message consumer.
    *
    * @exception JMSException if JMS fails to create an InvalidSelectorException
    * due to an invalid message selector.
    * @exception JMSException if JMS fails to create a MessageConsumer
    * due to this JMS provider-related error
    */
   public MessageConsumer createConsumer(Destination destination, String messageSelector)
      throws JMSException
   {
      return _createConsumer(_GENERIC_, destination, messageSelector, false,null, false);
   }

   /**
    * Create a MessageConsumer for the specified destination.
    *
    * @param destination the destination to access
    * @param messageSelector only messages with properties matching the
    *                message selector expression are delivered.
    *                A value of null or an empty string indicates that
    *                there is no message selector for the message consumer.
    * @param noLocal if true, and the destination is a topic, then the
    *                consumer will not receive messages that were
    *                published by its own connection.
    *
    * @exception JMSException if JMS fails to create an InvalidSelectorException
    * due to an invalid message selector.
    * @exception JMSException if JMS fails to create a MessageConsumer
    * due to this JMS provider-related error
    */
   public MessageConsumer createConsumer(Destination destination,
          String messageSelector, boolean noLocal) throws JMSException
   {
      return _createConsumer(_GENERIC_, destination, messageSelector, noLocal,null, false);
   }

   /**
    * Create a temporary topic destination.
    * Its lifetime will be that of the Connection, unless it is deleted
    * earlier.
    *
    * @exception JMSException if JMS fails to create
    */
   public TemporaryTopic createTemporaryTopic()
      throws JMSException
   {
      TibjmsUFOTemporaryTopic tmpDest = null;
      TibjmsUFOConnection connection = null;
      TemporaryTopic delegate = null;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession().createTemporaryTopic();
            tmpDest = new TibjmsUFOTemporaryTopic(connection, this, (TibjmsTopic)delegate);
            synchronized(_lock)
            {
               if (_session == null)
                  throw new javax.jms.IllegalStateException("Session closed");
               registerTempDestination(tmpDest);
            }

            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
      return tmpDest;
   }

   /**
    * Create a temporary queue destination.
    * Its lifetime will be that of the Connection, unless it is deleted
    * earlier.
    *
    * @exception JMSException if JMS fails to create
    */
   public TemporaryQueue createTemporaryQueue()
      throws JMSException
   {
      TibjmsUFOTemporaryQueue tmpDest = null;
      TibjmsUFOConnection connection = null;
      TemporaryQueue delegate = null;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession().createTemporaryQueue();
            tmpDest = new TibjmsUFOTemporaryQueue(connection, this, (TibjmsQueue)delegate);
            synchronized(_lock)
            {
               if (_session == null)
                  throw new javax.jms.IllegalStateException("Session closed");
               registerTempDestination(tmpDest);
            }
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
      return tmpDest;
   }

   /**
    * Durable subscribers are not supported.
    *
    * @param topic        the non-temporary topic to subscribe to
    * @param name         the name of this durable subscription
    *
    * @exception JMSException always
    */
   public TopicSubscriber createDurableSubscriber(Topic topic, String name)
      throws JMSException
   {
      throw new JMSException("createDurableSubscriber is not supported");
   }

   /**
    * Durable subscribers are not supported.
    *
    * @param topic        the non-temporary topic to subscribe to
    * @param name         the name of this durable subscription
    * @param selector     the message selector
    * @param noLocal      the no-local flag
    *
    * @exception JMSException always
    */
   public TopicSubscriber createDurableSubscriber(Topic topic,
                       String name, String selector, boolean noLocal)
      throws JMSException
   {
      throw new JMSException("createDurableSubscriber is not supported");
   }

   /**
    * Durable consumers are not supported.
    *
    * @param topic        the non-temporary topic to subscribe to
    * @param name         the name of this durable subscription
    *
    * @exception JMSException always
    */
   public MessageConsumer createDurableConsumer(Topic topic, String name)
      throws JMSException
   {
      throw new JMSException("createDurableConsumer is not supported");
   }

   /**
    * Durable consumers are not supported.
    *
    * @param topic        the non-temporary topic to subscribe to
    * @param name         the name of this durable subscription
    * @param selector     the message selector
    * @param noLocal      the no-local flag
    *
    * @exception JMSException always
    */
   public MessageConsumer createDurableConsumer(Topic topic,
                               String name, String selector, boolean noLocal)
      throws JMSException
   {
      throw new JMSException("createDurableConsumer is not supported");
   }

    /**
    * Create a consumer on a shared non-durable subscription with the
    * specified name on the specified topic, using the given message selector.
    *
    * @param topic the <CODE>Topic</CODE> to subscribe to 
    * @param sharedSubscriptionName the name used to identify the shared subscription 
    * @param selector the message selector
    */ 
   public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName,String selector)
      throws JMSException
   {
      return _createConsumer(_GENERIC_, topic, selector, false, sharedSubscriptionName ,true);
   }


    /**
    * Create a consumer on a shared non-durable subscription with the
    * specified name on the specified topic, without a message selector.
    *
    * @param topic the <CODE>Topic</CODE> to subscribe to 
    * @param sharedSubscriptionName the name used to identify the shared subscription 
    */ 
   public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName)
      throws JMSException
   {
      return _createConsumer(_GENERIC_, topic, null, false, sharedSubscriptionName ,true);
   }
    /**
    * Shared durable consumers are not supported.
    *
    * @param topic the <CODE>Topic</CODE> to subscribe to 
    * @param sharedSubscriptionName the name used to identify the shared durable subscription 
    * @param selector the message selector
    *
    * @exception JMSException always
    */ 
   public MessageConsumer createSharedDurableConsumer(Topic topic, String sharedSubscriptionName,String selector)
      throws JMSException
   {
      throw new JMSException("createSharedDurableConsumer is not supported");
   }

   /**
    * Shared durable consumers are not supported.
    *
    * @param topic the <CODE>Topic</CODE> to subscribe to 
    * @param sharedSubscriptionName the name used to identify the shared durable subscription 
    *
    * @exception JMSException always
    */ 
   public MessageConsumer createSharedDurableConsumer(Topic topic, String sharedSubscriptionName)
      throws JMSException
   {
      throw new JMSException("createSharedDurableConsumer is not supported");
   }

   /**
    * Create a topic identity.
    *
    * @param topicName    The name of the topic.
    *
    * @exception JMSException if JMS fails to create a topic object
    * due to this JMS provider-related error
    */
   public Topic createTopic(String topicName)
      throws JMSException
   {
      return (Topic)_invoke(_CREATETOPIC_, topicName);
   }

   /**
    * Create a queue identity.
    *
    * @param queueName     The name of the queue.
    *
    * @exception JMSException if JMS fails to create a queue object
    * due to this JMS provider-related error
    */
   public Queue createQueue(String queueName)
      throws JMSException
   {
      return (Queue)_invoke(_CREATEQUEUE_, queueName);
   }

   /**
    * Create a producer for the specified destination...
    * An unidentified producer is created if the destination is null.
    *
    * @param destination The destination to access or null if this is an
    * unidentifed producer. If this is not a UFO destination, an
    * InvalidDestinationException will be thrown!.
    *
    * @exception JMSException if JMS fails to create an InvalidDestinationException
    * due to an invalid destination.
    * @exception JMSException if JMS fails to create a message producer
    * due to this JMS provider-related error
    */
   public MessageProducer createProducer(Destination destination)
      throws JMSException
   {
      return _createProducer(destination);
   }

   /**
    * Return the acknowledge mode of the underlying session.
    *
    * @return the acknowledge mode
    *
    * @exception JMSException if JMS fails to return an AcknowledgeMode
    * due to this JMS provider-related error
    */
   public int getAcknowledgeMode()
      throws JMSException
   {
      return ((Integer)_invoke(_GETACKNOWLEDGEMODE_)).intValue();
   }

   /**
    * Unsubscribing a durable subscription is not supported.
    *
    * @param name the name used to identify this subscription
    *
    * @exception JMSException always
    */
     public void unsubscribe(String name)
        throws JMSException
     {
        throw new JMSException("unsubscribe a durable subscriber is not supported");
     }

   /**
    * Create a BytesMessage message.
    *
    * @return A BytesMessage message
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public BytesMessage createBytesMessage()
      throws JMSException
   {
      return (BytesMessage)_createMessage(_CREATEBYTESMSG_);
   }

   /**
    * Create a MapMessage message.
    *
    * @return A map message
    *
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public MapMessage createMapMessage()
      throws JMSException
   {
      return (MapMessage)_createMessage(_CREATEMAPMSG_);
   }

   /**
    * Create a message.
    *
    * @return A message
    *
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public Message createMessage()
      throws JMSException
   {
      return (Message)_createMessage(_CREATEMSG_);
   }


   /**
    * Create an object message.
    *
    * @return A object message
    *
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public ObjectMessage createObjectMessage()
      throws JMSException
   {
      return (ObjectMessage)_createMessage(_CREATEOBJECTMSG_);
   }

   /**
    * Create an object message.
    *
    * @param serializable - An object to use in the message.
    *
    * @return A object message
    *
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public ObjectMessage createObjectMessage(Serializable serializable)
      throws JMSException
   {
      return (ObjectMessage)_createMessage(_CREATEOBJECTMSGWITHOBJECT_, serializable);
   }


   /**
    * Create an stream message.
    *
    * @return A stream message
    *
    * @exception JMSException if JMS fails to create an object message
    * due to this JMS provider-related error
    */
   public StreamMessage createStreamMessage()
      throws JMSException
   {
      return (StreamMessage)_createMessage(_CREATESTREAMMSG_);
   }


   /**
    * Create an text message.
    *
    * @return A text message
    *
    * @exception JMSException if JMS fails to create message
    * due to this JMS provider-related error
    */
   public TextMessage createTextMessage() throws JMSException
   {
      return (TextMessage)_createMessage(_CREATETEXTMSG_);
   }

   /**
    * Create an text message.
    *
    * @param text - The message text.
    *
    * @return A text message
    *
    * @exception JMSException if JMS fails to create message
    * due to this JMS provider-related error
    */
   public TextMessage createTextMessage(String text) throws JMSException
   {
      return (TextMessage)_createMessage(_CREATETEXTMSGWITHTEXT_, text);
   }

   /**
    * Is this session transacted...
    *
    * @return the transacted mode of the underlying session
    *
    * @exception JMSException if JMS fails to return the transaction mode
    * due to this JMS provider-related error
    */
   public boolean getTransacted()
      throws JMSException
   {
      return ((Boolean)_invoke(_GETTRANSACTED_)).booleanValue();
   }

   /**
    * Commit all messages done in this transaction and releases any lock
    * currently held.
    *
    * @exception JMSException if JMS fails to accept the transaction
    * due to this JMS provider-related error.
    * @exception TransactionRolledBackException if the Commit operation failed.
    */
   public void commit()
      throws JMSException
   {
      // Commit honours the failover rule: a transaction marked ROLLBACKONLY is rolled back on the
      // delegate and reported as TransactionRolledBackException instead of being committed.
      Session delegate = null;
      TibjmsUFOConnection connection = null;
      boolean throwTransEx = false;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            if (_transState == _TRANSACTION_ROLLBACKONLY)
            {
               throwTransEx = true;
               // finish transaction:
               try { delegate.rollback(); }
               catch(JMSException jmsex) {}
               _transState = _TRANSACTION_EMPTY;
               throw new TransactionRolledBackException(
                  "Commit failed due to failover switch", null);
            }
            delegate.commit();
            // A successful commit ends the transaction whatever its earlier state.
            _transState = _TRANSACTION_EMPTY;
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
            // If the loop goes round again, the state is put back to ROLLBACKONLY. This way the
            // next pass rolls back again rather than committing.
            if (throwTransEx == true)
               _transState = _TRANSACTION_ROLLBACKONLY;
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
   }

   /**
    * Rollback any messages done in this transaction and releases any lock
    * currently held.
    *
    * @exception JMSException if JMS fails to roll back the transaction
    * due to this JMS provider-related error.
    */
   public void rollback()
      throws JMSException
   {
      Session delegate = null;
      TibjmsUFOConnection connection = null;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            delegate.rollback();
            // Rollback is retried across failover and clears ROLLBACKONLY as well as ACTIVE.
            _transState = _TRANSACTION_EMPTY;
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
   }

   /**
    * Stop message delivery (received message acknowledgment) in this session,
    * and restart serial sending delivery.
    * <P>Use this with caution as it may result in duplicate delivery of
    * messages the provider thinks were delivered but were not
    * acknowledged.
    *
    * @exception JMSException if JMS fails to stop or restart
    * due to this JMS provider-related error
    */
   public void recover()
      throws JMSException
   {
      Session delegate = null;
      TibjmsUFOConnection connection = null;
      while (true)
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);

         try
         {
            delegate = _getSession();
            // Recover is retried across failover. Retrying may cause further redelivery of
            // unacknowledged messages.
            delegate.recover();
            break;
         } // try
         catch (JMSException jmsex)
         {
            connection.onJMSException(jmsex);
         }
         finally
         {
            connection.finishUsingConnection();
         }
         TibjmsUFOxUtil.sleepOnRecovery();
      }
   }

   /**
    * Close this session.
    * <P>Closes the underlying session, unregisters this session from its
    * connection and forgets all producers, consumers and browsers.
    *
    * @exception JMSException if JMS fails to close the session due
    * to this JMS provider-related error
    */
   public void close()
      throws JMSException
   {
      Session session;
      session = null;
      TibjmsUFOConnection connection = null;
      synchronized(_lock)
      {
         // _closed is set before anything else, so isClosed reports true while the close is still
         // in progress.
         connection = _connection;
         _closed = true;
      }
      // A null connection means the session was already closed or marked closed, so a repeated
      // close returns quietly.
      if (connection == null)
         return;

      connection.waitForValidConnection(true);
      synchronized(_lock)
      {
         session = _session;
      }
      // finishUsingConnection must still be called here to match the wait above.
      if (session == null)
      {
         connection.finishUsingConnection();
         return;
      }
      try
      {
         // A failed delegate close is passed to onJMSException and is not retried.
         session.close();
      }
      catch (JMSException jmsex)
      {
         connection.onJMSException(jmsex);
      }
      finally
      {
         // Unregistering and clearing run even if the delegate close failed.
         connection.unregister(this);
         connection.finishUsingConnection();
         synchronized(_lock)
         {
            // Another thread's close or markClosed has already dropped the references, so clearing
            // is left to it.
            if (_connection == null)// somebody else closed it
               return;
            _connection = null;
            _session = null;
            synchronized(_producers)
            {
               _producers.clear();
            }
            synchronized(_consumers)
            {
               _consumers.clear();
            }
            synchronized(_browsers)
            {
               _browsers.clear();
            }
         }
      }
   }

   /**
    * Get the session's distinguished message listener
    *
    * @return        The distinguished message listener for
    */
   public MessageListener getMessageListener()
      throws JMSException
   {
      return (MessageListener)_invoke(_GETMESSAGELISTENER_);
   }

   /**
    * Set the session's distinguished message listener.
    *
    * Messages delivered to the underlying session are converted and
    * passed on to this listener.
    *
    * @param listener    The distinguished message listener
    *
    * @exception JMSException if JMS fails to set the message listener due
    * to this JMS provider-related error
    */
   public void setMessageListener(MessageListener listener)
      throws JMSException
   {
      _invoke(_SETMESSAGELISTENER_, listener);
   }

   // javax.jms.Session.run is not supported by UFO
   //
   public void run()
   {
      throw new RuntimeException("run is not supported");
   }

   public String toString()
   {
      TibjmsUFOConnection connection = null;
      Session session = null;
      boolean inUse = false;

      // inUse is set only after the wait returns, so finishUsingConnection is called only when a
      // wait actually took place. A closed session prints session=null.
      try
      {
         connection = _getConnection();
         connection.waitForValidConnection(true);
         inUse = true;
         session = _getSession();
      }
      catch (JMSException jmsex) {}
      finally
      {
         if (inUse)
            connection.finishUsingConnection();
      }

      return "UFOSession["+
             "session="+session+
             "}";
   }
}

/* End of file */
