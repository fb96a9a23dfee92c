/*
 * Tests recovery after the server in use fails. Each test starts two servers, connects through a
 * factory listing both, stops the first and checks what survives the switch. The exception
 * listener is the hook: it counts down _failed when told of the failure and, in most tests, calls
 * recoverConnection at once and reports the outcome through _recovered. The tests cover objects
 * carried across, delivery delay, a blocked receive, an open transaction, blocking and
 * non-blocking calls while down, and a recovery with no server left.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.TransactionRolledBackException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UFOFailoverTest extends UFOTestSupport
{
    private String _second;
    private TibjmsUFOConnectionFactory _factory;
    private Connection _connection;
    /**
     * Released by the exception listener; failFirstServer waits on it for up to 10 seconds.
     */
    private final CountDownLatch _failed = new CountDownLatch(1);
    /**
     * Receives either the string "recovered" or the JMSException thrown by recoverConnection.
     */
    private final BlockingQueue<Object> _recovered = new LinkedBlockingQueue<Object>();

    @BeforeEach
    void connect() throws Exception
    {
        String first = startServer();
        _second = startServer();
        Map<String, Object> properties = Collections.singletonMap("com.tibco.tibjms.reconnect.attemptdelay", 250);
        // The URL list gives the connection the second server to fall back to; the reconnect delay
        // is passed as a construction property.
        _factory = new TibjmsUFOConnectionFactory(first + "+" + _second, null, properties);
        _connection = closeLater(_factory.createConnection());
    }

    /** The application's listener: recovers the connection as soon as it is told of the failure. */
    private void recoverOnFailure() throws JMSException
    {
        // Recovery runs inside the listener itself; the latch is released first, so
        // failFirstServer can return while recovery is still in progress.
        _connection.setExceptionListener(e -> {
            _failed.countDown();
            try
            {
                _factory.recoverConnection(_connection);
                _recovered.add("recovered");
            }
            catch (JMSException failure)
            {
                // A failed recovery is queued as its exception so tests can tell the two outcomes
                // apart.
                _recovered.add(failure);
            }
        });
    }

    private void failFirstServer() throws Exception
    {
        // Index 0 is the server started first in connect, the one the connection is using.
        stopServer(0);
        // Waits for the exception listener rather than only the stop, so the client has seen the
        // failure before the test goes on.
        assertTrue(_failed.await(10, TimeUnit.SECONDS));
    }

    private void failFirstServerAndRecover() throws Exception
    {
        failFirstServer();
        // Fails unless the listener queued "recovered" within 10 seconds.
        assertEquals("recovered", _recovered.poll(10, TimeUnit.SECONDS));
    }

    private static String text(Message message) throws JMSException
    {
        return ((TextMessage)message).getText();
    }

    @Test
    void everythingMadeFromTheConnectionCarriesOnAfterRecovery() throws Exception
    {
        // Set before anything else; after recovery the same ID must still be reported.
        _connection.setClientID("carried");
        recoverOnFailure();
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("work");
        // A producer with no destination, naming one on each send, must also work after the
        // switch.
        MessageProducer producer = session.createProducer(null);
        BlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
        Session listenerSession = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        listenerSession.createConsumer(queue).setMessageListener(heard::add);
        // The temporary queue, its consumer and the browser are made on the first server and used
        // again on the second.
        TemporaryQueue replies = session.createTemporaryQueue();
        MessageConsumer replyConsumer = session.createConsumer(replies);
        Queue browsed = session.createQueue("browsed");
        QueueBrowser browser = session.createBrowser(browsed);
        _connection.start();
        producer.send(queue, session.createTextMessage("before"));
        assertEquals("before", text(heard.poll(5, TimeUnit.SECONDS)));

        failFirstServerAndRecover();

        // The factory now points at the second server.
        assertEquals(_second, _factory.getCurrentUrl());
        assertEquals("carried", _connection.getClientID());
        producer.send(queue, session.createTextMessage("after"));
        assertEquals("after", text(heard.poll(5, TimeUnit.SECONDS)));
        producer.send(replies, session.createTextMessage("reply"));
        assertEquals("reply", text(replyConsumer.receive(5000)));
        producer.send(browsed, session.createTextMessage("browsed"));
        assertEquals("browsed", text((Message)browser.getEnumeration().nextElement()));
    }

    private static void assertHeldFor(long delay, Session session, MessageProducer producer,
                                      MessageConsumer consumer) throws JMSException
    {
        // Timing runs from before the send to after the receive, so the elapsed time must be at
        // least the producer's delivery delay.
        long start = System.currentTimeMillis();
        producer.send(session.createTextMessage("delayed"));
        assertEquals("delayed", text(consumer.receive(5000)));
        assertTrue(System.currentTimeMillis() - start >= delay);
    }

    @Test
    void deliveryDelayHoldsMessagesAlsoAfterRecovery() throws Exception
    {
        recoverOnFailure();
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("delayed");
        MessageProducer producer = session.createProducer(queue);
        // The 1000 ms delay is set once; the check after recovery shows it still applies after the
        // switch.
        producer.setDeliveryDelay(1000);
        MessageConsumer consumer = session.createConsumer(queue);
        _connection.start();
        assertHeldFor(1000, session, producer, consumer);

        failFirstServerAndRecover();

        assertHeldFor(1000, session, producer, consumer);
    }

    @Test
    void receiveBlockedWhenTheServerFailsGetsTheNextMessage() throws Exception
    {
        recoverOnFailure();
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("waiting");
        MessageConsumer consumer = session.createConsumer(queue);
        _connection.start();
        BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        // The receive blocks in its own thread before the server fails. The consumer turns the
        // cut-short receive into a retry, so the thread must get the message sent after recovery
        // rather than null or an exception.
        Thread receiver = new Thread(() -> {
            try { received.add(text(consumer.receive())); } catch (JMSException e) { received.add(e); }
        });
        receiver.start();

        failFirstServerAndRecover();
        // Sent only after recovery, so the message can arrive only through the retried receive.
        session.createProducer(queue).send(session.createTextMessage("after"));

        assertEquals("after", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void transactionOpenAcrossTheSwitchIsRolledBack() throws Exception
    {
        recoverOnFailure();
        Session session = _connection.createSession(true, Session.SESSION_TRANSACTED);
        Queue queue = session.createQueue("transacted");
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
        _connection.start();
        // This send is still uncommitted when the first server goes down.
        producer.send(session.createTextMessage("lost"));

        failFirstServerAndRecover();

        // The open transaction was rolled back, so commit reports it and the consumer's first
        // message is "kept"; the next transaction commits normally.
        assertThrows(TransactionRolledBackException.class, session::commit);
        producer.send(session.createTextMessage("kept"));
        session.commit();
        assertEquals("kept", text(consumer.receive(5000)));
    }

    @Test
    void callsFailAtOnceWhileDownWhenNotBlocking() throws Exception
    {
        // With blocking off, calls made while the connection is down throw
        // TibjmsUFOConnectionFailureException instead of waiting.
        _factory.setBlockingOnRecovery(false);
        // This listener does not recover; the test calls recoverConnection itself after checking
        // the failures.
        _connection.setExceptionListener(e -> _failed.countDown());
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("nonblocking");
        MessageProducer producer = session.createProducer(queue);
        Message message = session.createTextMessage("after");

        failFirstServer();
        assertThrows(TibjmsUFOConnectionFailureException.class, () -> producer.send(message));
        assertThrows(TibjmsUFOConnectionFailureException.class, session::createMessage);

        _factory.recoverConnection(_connection);
        // The same message object is sent once the connection is back.
        producer.send(message);
        MessageConsumer consumer = session.createConsumer(queue);
        _connection.start();
        assertEquals("after", text(consumer.receive(5000)));
    }

    @Test
    void callsWaitForRecoveryWhenBlocking() throws Exception
    {
        _connection.setExceptionListener(e -> _failed.countDown());
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("blocking");
        MessageProducer producer = session.createProducer(queue);
        Message message = session.createTextMessage("waited");

        failFirstServer();
        CountDownLatch sent = new CountDownLatch(1);
        // The send runs in its own thread because it blocks until recovery; an exception leaves
        // the latch untouched.
        Thread sender = new Thread(() -> {
            try { producer.send(message); sent.countDown(); } catch (JMSException e) { }
        });
        sender.start();
        // The send is still pending after 300 ms, which shows it waits rather than fails.
        assertFalse(sent.await(300, TimeUnit.MILLISECONDS));

        // Recovery from the test thread releases the waiting send.
        _factory.recoverConnection(_connection);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        MessageConsumer consumer = session.createConsumer(queue);
        _connection.start();
        assertEquals("waited", text(consumer.receive(5000)));
    }

    @Test
    void recoveryWithNoServerLeftClosesTheConnection() throws Exception
    {
        // Two reconnect attempts bound how long recovery tries before giving up.
        _factory.setReconnAttemptCount(2);
        recoverOnFailure();
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Stopping the second server first leaves nothing to fall back to when the first fails.
        stopServer(1);

        failFirstServer();

        // Recovery reports a JMSException, and afterwards the connection and its session count as
        // closed.
        assertTrue(_recovered.poll(10, TimeUnit.SECONDS) instanceof JMSException);
        assertThrows(IllegalStateException.class, _connection::getClientID);
        assertThrows(IllegalStateException.class, session::createMessage);
    }
}
