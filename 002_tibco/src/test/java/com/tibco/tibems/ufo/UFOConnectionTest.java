/*
 * Tests a connection's plain life cycle against one server. It covers a client ID set by call or
 * by the factory, metadata, and start and stop gating listener delivery. It also checks the
 * IllegalStateException every call gets once its connection, session, producer or consumer is
 * closed.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

class UFOConnectionTest extends UFOTestSupport
{
    @Test
    void clientIDAndMetaData() throws Exception
    {
        String url = startServer();
        Connection connection = closeLater(new TibjmsUFOConnectionFactory(url).createConnection());
        // The client ID is set before any other use of the connection, as JMS requires.
        connection.setClientID("client-1");
        assertEquals("client-1", connection.getClientID());
        assertNotNull(connection.getMetaData().getJMSVersion());

        // The second factory argument presets the client ID.
        Connection preset = closeLater(new TibjmsUFOConnectionFactory(url, "client-2").createConnection());
        assertEquals("client-2", preset.getClientID());
    }

    @Test
    void stopPausesDeliveryAndStartResumesIt() throws Exception
    {
        Connection connection = closeLater(new TibjmsUFOConnectionFactory(startServer()).createConnection());
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("paused");
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        session.createConsumer(queue).setMessageListener(received::add);
        MessageProducer producer = session.createProducer(queue);

        producer.send(session.createMessage());
        // The connection has not been started, so the listener receives nothing within 300 ms
        // although the message was sent.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        connection.start();
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
        // After stop, the next message stays undelivered until start is called again.
        connection.stop();
        producer.send(session.createMessage());
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        connection.start();
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void callsAfterCloseThrowIllegalStateException() throws Exception
    {
        // This connection is not passed to closeLater because the test closes it itself.
        Connection connection = new TibjmsUFOConnectionFactory(startServer()).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("closed");
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        Message message = session.createMessage();
        connection.close();
        // A second close must not throw.
        connection.close();

        // Closing the connection closes everything made from it, so each call fails with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, connection::getClientID);
        assertThrows(IllegalStateException.class, connection::createSession);
        assertThrows(IllegalStateException.class, session::createMessage);
        assertThrows(IllegalStateException.class, () -> producer.send(message));
        assertThrows(IllegalStateException.class, consumer::receiveNoWait);

        Connection other = new TibjmsUFOConnectionFactory(startServer()).createConnection();
        Session otherSession = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The queue made on the closed connection's session is reused here, so a destination stays
        // usable after its session is gone.
        MessageProducer otherProducer = otherSession.createProducer(queue);
        MessageConsumer otherConsumer = otherSession.createConsumer(queue);
        // Here each object is closed on its own while the connection stays open until the end.
        otherProducer.close();
        otherConsumer.close();
        otherSession.close();
        assertThrows(IllegalStateException.class, () -> otherProducer.send(message));
        assertThrows(IllegalStateException.class, otherConsumer::receiveNoWait);
        assertThrows(IllegalStateException.class, otherSession::createMessage);
        other.close();
    }
}
