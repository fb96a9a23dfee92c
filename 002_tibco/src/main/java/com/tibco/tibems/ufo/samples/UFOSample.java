/*
 * Sends a numbered text message to one queue every second through a UFO connection and prints each
 * message a listener on the same connection receives; the exception listener calls the factory's
 * recoverConnection when the connection reports a failure.
 */
package com.tibco.tibems.ufo.samples;

import com.tibco.tibems.ufo.TibjmsUFOConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends a message to a queue every second and prints what it receives,
 * carrying on when a server fails: the ExceptionListener recovers the
 * connection onto the next server of the list.
 *
 *   UFOSample [serverUrls [queue]]
 *   (default tcp://localhost:7222+tcp://localhost:7224, queue "sample")
 */
public class UFOSample
{
    public static void main(String[] args) throws Exception
    {
        // The default lists two servers joined by '+', the form in which the UFO factory is given
        // its server list here.
        String urls = (args.length > 0) ? args[0] : "tcp://localhost:7222+tcp://localhost:7224";
        String queueName = (args.length > 1) ? args[1] : "sample";

        TibjmsUFOConnectionFactory factory = new TibjmsUFOConnectionFactory(urls);
        Connection connection = factory.createConnection();
        connection.setExceptionListener(e -> {
            System.out.println("Server failed: " + e.getMessage() + "; recovering");
            try
            {
                factory.recoverConnection(connection);
                System.out.println("Recovered onto " + factory.getCurrentUrl());
            }
            catch (JMSException failure)
            {
                System.out.println("Recovery failed: " + failure.getMessage());
                System.exit(1);
            }
        });

        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(queueName);
        MessageProducer producer = session.createProducer(queue);
        // Receiving gets its own session because JMS lets a session with a message listener be
        // used only by its delivery thread, while the main thread keeps sending on the first
        // session.
        Session receiving = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        receiving.createConsumer(queue).setMessageListener(message -> {
            try
            {
                // The cast assumes a text message; any other type throws ClassCastException, which
                // the catch for JMSException does not stop.
                System.out.println("Received: " + ((TextMessage)message).getText());
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
        });
        connection.start();
        System.out.println("Connected to " + factory.getCurrentUrl());

        // The loop never ends by itself; the program stops only on an exception from send or
        // sleep, or through the exit after a failed recovery.
        for (int i = 1; ; i++)
        {
            producer.send(session.createTextMessage("message " + i));
            Thread.sleep(1000);
        }
    }
}
