/*
 * Tests lookup through the UFO initial context. The naming URL points at a started server, and the
 * context returns UFO connection factories of each kind under the standard names. Environment
 * entries prefixed "queue." and "topic." define destinations whose looked-up objects carry the
 * given physical names. The looked-up factory and queue then send and receive a message.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

class UFOJndiTest extends UFOTestSupport
{
    @Test
    void initialContextGivesUFOFactoriesAndDestinations() throws Exception
    {
        int port = freePort();
        startServer(port);
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsUFOInitialContextFactory");
        environment.put(Context.PROVIDER_URL, "tibjmsnaming://localhost:" + port);
        // "queue.orders" binds the name orders to a queue called sales.orders; the topic entry
        // does the same for topics.
        environment.put("queue.orders", "sales.orders");
        environment.put("topic.news", "sales.news");
        InitialContext context = new InitialContext(environment);

        TibjmsUFOConnectionFactory factory = (TibjmsUFOConnectionFactory)context.lookup("ConnectionFactory");
        assertTrue(context.lookup("QueueConnectionFactory") instanceof TibjmsUFOQueueConnectionFactory);
        assertTrue(context.lookup("TopicConnectionFactory") instanceof TibjmsUFOTopicConnectionFactory);
        // The cast checks that the lookup returns the UFO queue type.
        Queue queue = (TibjmsUFOQueue)context.lookup("orders");
        assertEquals("sales.orders", queue.getQueueName());
        assertEquals("sales.news", ((TibjmsUFOTopic)context.lookup("news")).getTopicName());

        Connection connection = closeLater(factory.createConnection());
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(queue);
        connection.start();
        session.createProducer(queue).send(session.createTextMessage("looked up"));
        assertEquals("looked up", ((TextMessage)consumer.receive(5000)).getText());
    }
}
