/*
 * Exercises sessions from a TibjmsUFOConnectionFactory connection against a local EmsServer: queue
 * browsing with and without a selector, request and reply through temporary queues and topics, and
 * transacted send, receive, rollback and commit. Each test starts from the started connection and
 * auto-acknowledge session that connect() opens. The connection is handed to closeLater, so the
 * inherited after-each step closes it before stopping the server.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UFOSessionTest extends UFOTestSupport
{
    private Connection _connection;
    private Session _session;

    @BeforeEach
    void connect() throws Exception
    {
        // closeLater registers the connection with UFOTestSupport, so stopAll closes it even when
        // an assertion fails midway.
        _connection = closeLater(new TibjmsUFOConnectionFactory(startServer()).createConnection());
        _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Consumers get no messages until the connection is started, so every receive(5000) below
        // depends on this call.
        _connection.start();
    }

    /**
     * Collects the text bodies in enumeration order; a non-text message would fail the cast.
     */
    private static List<String> texts(QueueBrowser browser) throws JMSException
    {
        List<String> texts = new ArrayList<String>();
        for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); )
            texts.add(((TextMessage)e.nextElement()).getText());
        return texts;
    }

    @Test
    void browserEnumeratesWithoutConsuming() throws Exception
    {
        Queue queue = _session.createQueue("browsed");
        MessageProducer producer = _session.createProducer(queue);
        // Each message also carries its text as the "letter" property, so the selector below can
        // pick one out.
        for (String text : new String[] { "a", "b" })
        {
            Message message = _session.createTextMessage(text);
            message.setStringProperty("letter", text);
            producer.send(message);
        }

        // Two separate browsers read the same queue: the plain one sees both messages, and the
        // selecting one sees only "b".
        assertEquals(List.of("a", "b"), texts(_session.createBrowser(queue)));
        QueueBrowser selecting = _session.createBrowser(queue, "letter = 'b'");
        assertEquals(List.of("b"), texts(selecting));
        assertEquals(queue, selecting.getQueue());

        // The consumer still gets both messages in send order, a then b, which shows that neither
        // browser removed them.
        MessageConsumer consumer = _session.createConsumer(queue);
        assertEquals("a", ((TextMessage)consumer.receive(5000)).getText());
        assertEquals("b", ((TextMessage)consumer.receive(5000)).getText());
    }

    /**
     * Plays both sides of a request-reply exchange on one connection. A second session consumes
     * "requests" and answers to whatever destination the request names in JMSReplyTo, while the
     * test session listens on replyTo.
     */
    private void requestReply(Destination replyTo) throws Exception
    {
        Queue requests = _session.createQueue("requests");
        Session responderSession = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer responder = responderSession.createConsumer(requests);
        // The producer has a null destination, so the reply target is chosen per send from the
        // received message.
        MessageProducer replier = responderSession.createProducer(null);
        // The reply consumer exists before the request is sent, so a reply on a temporary topic is
        // not published while nobody is subscribed.
        MessageConsumer replies = _session.createConsumer(replyTo);

        Message request = _session.createTextMessage("ping");
        request.setJMSReplyTo(replyTo);
        _session.createProducer(requests).send(request);
        Message received = responder.receive(5000);
        replier.send(received.getJMSReplyTo(), responderSession.createTextMessage("pong"));

        assertEquals("pong", ((TextMessage)replies.receive(5000)).getText());
        // Closing the reply consumer and the responder session lets the helper run again with
        // another destination. JMS also refuses to delete a temporary destination while it still
        // has consumers.
        replies.close();
        responderSession.close();
    }

    @Test
    void temporaryDestinationsCarryReplies() throws Exception
    {
        TemporaryQueue queue = _session.createTemporaryQueue();
        requestReply(queue);
        TemporaryTopic topic = _session.createTemporaryTopic();
        requestReply(topic);

        queue.delete();
        topic.delete();
        // Once the destination is deleted, reading its name is expected to throw JMSException.
        assertThrows(JMSException.class, queue::getQueueName);
        assertThrows(JMSException.class, topic::getTopicName);
    }

    @Test
    void transactedSessionDeliversOnCommitOnly() throws Exception
    {
        Session transacted = _connection.createSession(true, Session.SESSION_TRANSACTED);
        assertTrue(transacted.getTransacted());
        Queue queue = transacted.createQueue("transacted");
        MessageProducer producer = transacted.createProducer(queue);
        MessageConsumer consumer = _session.createConsumer(queue);

        producer.send(transacted.createTextMessage("dropped"));
        transacted.rollback();
        producer.send(transacted.createTextMessage("kept"));
        // "kept" is sent but not yet committed, so it is not visible within 200 ms; "dropped" was
        // rolled back and never arrives.
        assertNull(consumer.receive(200));
        transacted.commit();
        assertEquals("kept", ((TextMessage)consumer.receive(5000)).getText());
        consumer.close();

        // From here the transacted session also consumes, so its commits and rollbacks cover
        // receives as well as sends.
        MessageConsumer transactedConsumer = transacted.createConsumer(queue);
        producer.send(transacted.createTextMessage("again"));
        transacted.commit();
        assertEquals("again", ((TextMessage)transactedConsumer.receive(5000)).getText());
        // Rolling back after receiving "again" undoes that receive. The same message comes back
        // flagged JMSRedelivered, and the final commit leaves the queue empty.
        transacted.rollback();
        Message redelivered = transactedConsumer.receive(5000);
        assertEquals("again", ((TextMessage)redelivered).getText());
        assertTrue(redelivered.getJMSRedelivered());
        transacted.commit();
        assertNull(transactedConsumer.receive(200));
    }
}
