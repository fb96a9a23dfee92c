/*
 * Tests ordinary messaging through UFO objects against one server with no failures. It covers
 * queues and topics through the generic and the queue- and topic-specific APIs, every message body
 * type, and the three receive forms. It also covers listeners, selectors and noLocal, refusal of
 * non-UFO destinations, shared subscriptions and asynchronous send. connect starts a server and
 * opens a started connection with one auto-acknowledge session that most tests share.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UFOMessagingTest extends UFOTestSupport
{
    /**
     * Payload for the ObjectMessage case; it must be Serializable for the object body to be
     * written.
     */
    static class Order implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final String item;
        Order(String item) { this.item = item; }
    }

    private String _url;
    private Connection _connection;
    private Session _session;

    @BeforeEach
    void connect() throws Exception
    {
        // The URL is kept so tests can open more connections to the same server.
        _url = startServer();
        _connection = closeLater(new TibjmsUFOConnectionFactory(_url).createConnection());
        _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Started here, so consumers on _session receive without further calls.
        _connection.start();
    }

    @Test
    void queueSendAndReceive() throws Exception
    {
        Queue queue = _session.createQueue("orders");
        // Sent before any consumer exists; the queue holds it until the consumer below reads it.
        _session.createProducer(queue).send(_session.createTextMessage("generic"));
        // readBack round-trips the queue; the copy must equal a newly built queue of the same name
        // and still be usable for consuming.
        Queue readBack = readBack(queue);
        assertEquals(new TibjmsUFOQueue("orders"), readBack);
        Message received = _session.createConsumer(readBack).receive(5000);
        assertEquals("generic", ((TextMessage)received).getText());
        // The received message's JMSDestination is a Queue with the original name.
        assertEquals("orders", ((Queue)received.getJMSDestination()).getQueueName());

        // The queue-specific API gets its own connection, which needs its own start call below.
        QueueConnection connection = closeLater(new TibjmsUFOQueueConnectionFactory(_url).createQueueConnection());
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createQueue("queued");
        QueueSender sender = session.createSender(queue);
        QueueReceiver receiver = session.createReceiver(queue);
        connection.start();
        sender.send(session.createTextMessage("queue"));
        assertEquals("queue", ((TextMessage)receiver.receive(5000)).getText());
        // getQueue on the sender and the receiver returns a queue equal to the one each was made
        // with.
        assertEquals(queue, sender.getQueue());
        assertEquals(queue, receiver.getQueue());
    }

    @Test
    void topicPublishAndSubscribe() throws Exception
    {
        TopicConnection connection = closeLater(new TibjmsUFOTopicConnectionFactory(_url).createTopicConnection());
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The topic is built directly rather than through a session.
        Topic topic = new TibjmsUFOTopic("news");
        // Both subscribers exist before the publish, since a non-durable topic subscriber gets
        // only messages published after it is created; generic is on the other connection, already
        // started in connect.
        TopicSubscriber subscriber = session.createSubscriber(topic);
        MessageConsumer generic = _session.createConsumer(topic);
        connection.start();
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("hello"));

        assertEquals("hello", ((TextMessage)subscriber.receive(5000)).getText());
        assertEquals("hello", ((TextMessage)generic.receive(5000)).getText());
        assertEquals(topic, publisher.getTopic());
        assertEquals(topic, subscriber.getTopic());
    }

    @Test
    void allMessageTypesArriveWithBodiesAndProperties() throws Exception
    {
        Queue queue = _session.createQueue("types");
        MessageProducer producer = _session.createProducer(queue);
        MessageConsumer consumer = _session.createConsumer(queue);

        // A message with no body carries only properties.
        Message plain = _session.createMessage();
        plain.setStringProperty("kind", "plain");
        plain.setIntProperty("number", 7);
        TextMessage text = _session.createTextMessage("text");
        BytesMessage bytes = _session.createBytesMessage();
        bytes.writeInt(42);
        bytes.writeUTF("bytes");
        MapMessage map = _session.createMapMessage();
        map.setString("name", "map");
        map.setLong("size", 3L);
        ObjectMessage object = _session.createObjectMessage(new Order("book"));
        StreamMessage stream = _session.createStreamMessage();
        stream.writeString("stream");
        stream.writeDouble(1.5);
        // All six go to one queue and come back in send order, so each receive below is cast to
        // the type sent at that position.
        for (Message message : new Message[] { plain, text, bytes, map, object, stream })
            producer.send(message);

        Message received = consumer.receive(5000);
        assertEquals("plain", received.getStringProperty("kind"));
        assertEquals(7, received.getIntProperty("number"));
        assertEquals("text", ((TextMessage)consumer.receive(5000)).getText());
        BytesMessage receivedBytes = (BytesMessage)consumer.receive(5000);
        // Bytes and stream bodies are read back in the order they were written.
        assertEquals(42, receivedBytes.readInt());
        assertEquals("bytes", receivedBytes.readUTF());
        MapMessage receivedMap = (MapMessage)consumer.receive(5000);
        assertEquals("map", receivedMap.getString("name"));
        assertEquals(3L, receivedMap.getLong("size"));
        assertEquals("book", ((Order)((ObjectMessage)consumer.receive(5000)).getObject()).item);
        StreamMessage receivedStream = (StreamMessage)consumer.receive(5000);
        assertEquals("stream", receivedStream.readString());
        assertEquals(1.5, receivedStream.readDouble());
    }

    @Test
    void receiveWaitsTimesOutOrReturnsAtOnce() throws Exception
    {
        Queue queue = _session.createQueue("receive");
        MessageConsumer consumer = _session.createConsumer(queue);
        // On an empty queue both the no-wait receive and the 100 ms receive return null.
        assertNull(consumer.receiveNoWait());
        assertNull(consumer.receive(100));

        MessageProducer producer = _session.createProducer(queue);
        // The send comes from another thread so the untimed receive below has something to wait
        // for.
        Thread sender = new Thread(() -> {
            try { producer.send(_session.createTextMessage("late")); } catch (Exception e) { }
        });
        sender.start();
        assertEquals("late", ((TextMessage)consumer.receive()).getText());
        producer.send(_session.createTextMessage("now"));
        assertEquals("now", ((TextMessage)consumer.receive(5000)).getText());
    }

    @Test
    void messageListenerReceivesUFOMessages() throws Exception
    {
        Queue queue = _session.createQueue("listened");
        // A session with a message listener should not be used from other threads, so the listener
        // gets its own session.
        Session listenerSession = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = listenerSession.createConsumer(queue);
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        consumer.setMessageListener(received::add);
        assertNotNull(consumer.getMessageListener());

        _session.createProducer(queue).send(_session.createTextMessage("heard"));

        Message message = received.poll(5, TimeUnit.SECONDS);
        // The listener sees a TibjmsUFOTextMessage, the converted form made by the consumer's
        // internal listener, not the provider's own message.
        assertTrue(message instanceof TibjmsUFOTextMessage);
        assertEquals("heard", ((TextMessage)message).getText());
    }

    @Test
    void selectorsAndNoLocalFilterWhatArrives() throws Exception
    {
        Queue queue = _session.createQueue("selected");
        // The selector tests the color property, which each message below carries along with its
        // text.
        MessageConsumer red = _session.createConsumer(queue, "color = 'red'");
        assertEquals("color = 'red'", red.getMessageSelector());
        MessageProducer producer = _session.createProducer(queue);
        for (String color : new String[] { "blue", "red" })
        {
            Message message = _session.createTextMessage(color);
            message.setStringProperty("color", color);
            producer.send(message);
        }
        assertEquals("red", ((TextMessage)red.receive(5000)).getText());
        // The blue message never reaches this consumer, so nothing more arrives within 200 ms.
        assertNull(red.receive(200));

        Topic topic = _session.createTopic("local");
        // With noLocal true, messages published on this consumer's own connection are not
        // delivered to it.
        MessageConsumer notLocal = _session.createConsumer(topic, null, true);
        Connection other = closeLater(new TibjmsUFOConnectionFactory(_url).createConnection());
        Session otherSession = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
        _session.createProducer(topic).send(_session.createTextMessage("mine"));
        otherSession.createProducer(topic).send(otherSession.createTextMessage("theirs"));
        // "mine" is skipped, so the first message received is the one from the other connection.
        assertEquals("theirs", ((TextMessage)notLocal.receive(5000)).getText());
    }

    @Test
    void foreignDestinationsAreRefused() throws Exception
    {
        // A lambda implementing getQueueName gives a Queue that is not a UFO destination.
        Queue foreign = () -> "foreign";
        assertThrows(InvalidDestinationException.class, () -> _session.createConsumer(foreign));
        assertThrows(InvalidDestinationException.class, () -> _session.createProducer(foreign));
        assertThrows(InvalidDestinationException.class, () -> _session.createBrowser(foreign));
        // A null destination is refused for a consumer, while a producer may be made with none and
        // name a destination on each send.
        assertThrows(InvalidDestinationException.class, () -> _session.createConsumer(null));
        MessageProducer producer = _session.createProducer(null);
        assertThrows(InvalidDestinationException.class, () -> producer.send(foreign, _session.createMessage()));
    }

    @Test
    void consumersOfASharedSubscriptionSplitItsMessages() throws Exception
    {
        Topic topic = _session.createTopic("shared");
        Session listenerSession = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        BlockingQueue<String> shared = new LinkedBlockingQueue<String>();
        // Two consumers on the same shared subscription name split its messages between them,
        // while the plain consumer below gets every one.
        listenerSession.createSharedConsumer(topic, "sub").setMessageListener(m -> shared.add("first"));
        listenerSession.createSharedConsumer(topic, "sub").setMessageListener(m -> shared.add("second"));
        MessageConsumer plain = _session.createConsumer(topic);
        MessageProducer producer = _session.createProducer(topic);
        for (int i = 0; i < 6; i++)
            producer.send(_session.createTextMessage("m" + i));

        // The plain consumer sees all six in send order.
        for (int i = 0; i < 6; i++)
            assertEquals("m" + i, ((TextMessage)plain.receive(5000)).getText());
        // The set must hold both names, so each shared consumer got at least one message. The last
        // poll finding nothing shows they got exactly six in all.
        Set<String> consumers = new HashSet<String>();
        for (int i = 0; i < 6; i++)
            consumers.add(shared.poll(5, TimeUnit.SECONDS));
        assertEquals(Set.of("first", "second"), consumers);
        assertNull(shared.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void sendWithACompletionListenerIsToldWhenTheServerHasTheMessage() throws Exception
    {
        Queue queue = _session.createQueue("async");
        BlockingQueue<Object> completed = new LinkedBlockingQueue<Object>();
        // The send returns before completion; the listener adds the message on success or the
        // exception on failure to completed.
        _session.createProducer(queue).send(_session.createTextMessage("async"), new CompletionListener()
        {
            public void onCompletion(Message message) { completed.add(message); }
            public void onException(Message message, Exception exception) { completed.add(exception); }
        });

        // The completed entry is cast to TextMessage, so an exception queued there fails the test.
        assertEquals("async", ((TextMessage)completed.poll(5, TimeUnit.SECONDS)).getText());
        assertEquals("async", ((TextMessage)_session.createConsumer(queue).receive(5000)).getText());
    }
}
