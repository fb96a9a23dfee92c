/*
 * Tests how the UFO factories open connections. Each factory kind yields its own connection type,
 * and a URL list joined with "+" falls through to a running server. Failed connects give up after
 * the configured attempts and delays, and a factory still connects after a serialization round
 * trip.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.jupiter.api.Test;

class UFOConnectTest extends UFOTestSupport
{
    @Test
    void factoriesCreateConnectionsOfTheirKind() throws Exception
    {
        String url = startServer();

        Connection connection = closeLater(new TibjmsUFOConnectionFactory(url).createConnection());
        // A plain factory's connection implements neither specific interface, yet its sessions
        // still create queues.
        assertFalse(connection instanceof QueueConnection || connection instanceof TopicConnection);
        assertNotNull(connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("q"));

        QueueConnection queueConnection = closeLater(new TibjmsUFOQueueConnectionFactory(url).createQueueConnection());
        QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("q", queueSession.createQueue("q").getQueueName());

        TopicConnection topicConnection = closeLater(new TibjmsUFOTopicConnectionFactory(url).createTopicConnection());
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("t", topicSession.createTopic("t").getTopicName());
    }

    @Test
    void connectsToTheNextServerWhenTheFirstIsDown() throws Exception
    {
        String down = "tcp://localhost:" + freePort();
        String up = startServer();
        // The first URL points at a free port with no server started on it, so the connect must
        // move on to the second; getCurrentUrl then reports the one in use.
        TibjmsUFOConnectionFactory factory = new TibjmsUFOConnectionFactory(down + "+" + up);

        closeLater(factory.createConnection());

        assertEquals(up, factory.getCurrentUrl());
    }

    @Test
    void failsAfterTheConfiguredConnectAttempts() throws Exception
    {
        String down = "tcp://localhost:" + freePort();
        Map<String, Object> properties = new HashMap<String, Object>();
        // Attempt settings are given as construction properties; 800 ms is 2 × 400, the delays
        // between three attempts.
        properties.put("com.tibco.tibjms.connect.attemptcount", 3);
        properties.put("com.tibco.tibjms.connect.attemptdelay", 400);
        assertFailsAfter(800, new TibjmsUFOConnectionFactory(down, null, properties));

        // delays below 250 are raised to 250
        TibjmsUFOConnectionFactory factory = new TibjmsUFOConnectionFactory(down);
        factory.setConnAttemptCount(3);
        // With the delay taken as 250, three attempts give 2 × 250 = 500 ms.
        factory.setConnAttemptDelay(1);
        assertFailsAfter(500, factory);
    }

    @Test
    void aFactoryReadBackFromItsSerializedFormConnectsToItsServers() throws Exception
    {
        String down = "tcp://localhost:" + freePort();
        String up = startServer();
        // readBack round-trips the factory; the client ID and both URLs must survive it.
        TibjmsUFOConnectionFactory factory = readBack(new TibjmsUFOConnectionFactory(down + "+" + up, "fact-client"));

        Connection connection = closeLater(factory.createConnection());

        assertEquals("fact-client", connection.getClientID());
        assertEquals(up, factory.getCurrentUrl());
    }
}
