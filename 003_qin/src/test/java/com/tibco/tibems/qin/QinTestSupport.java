/*
 * Supports group-membership tests. It starts EmsServer instances on free ports, builds
 * TibQinGroupConnection members through TibQinGroupConnectionFactory with short recovery timings,
 * and records each member's listener callbacks as strings in a blocking queue that tests wait on.
 * connect() keeps every member it creates, and join() also registers a Recorder and starts the
 * member. closeAll closes the members and then stops the servers, while connector() and cutOff()
 * reach into the broker behind an EmsServer to limit or break client connections.
 */
package com.tibco.tibems.qin;

import static org.junit.jupiter.api.Assertions.*;

import emsd.EmsServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.activemq.broker.Connection;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterEach;

/** Server stand-ins on free ports, group members and what their listeners hear, for a test. */
abstract class QinTestSupport
{
    /**
     * The list follows start order, which is the index that stopServer, connector and cutOff take.
     */
    private final List<EmsServer> _servers = new ArrayList<EmsServer>();
    /**
     * Holds only members built by connect(); member() searches it by name and closeAll closes each
     * one.
     */
    private final List<TibQinGroupConnection> _members = new ArrayList<TibQinGroupConnection>();

    /** Records what a member's listener hears: "up:m", "down:m", "failed:m", "leader:m", "msg:m:{fields}". */
    static class Recorder implements TibQinGroupMembershipListener
    {
        /**
         * Unbounded and thread-safe, so callbacks from member threads never block and test threads
         * can poll it with a timeout.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        /**
         * The fields map is rendered with its toString, so the sender "third" with one entry
         * to=first is recorded as "msg:third:{to=first}".
         */
        public void onMessage(String member, Map<String, String> fields) { events.add("msg:" + member + ":" + fields); }
        public void onMemberUp(String member) { events.add("up:" + member); }
        public void onMemberDown(String member) { events.add("down:" + member); }
        public void onMemberFailed(String member) { events.add("failed:" + member); }
        public void onNewLeader(String leader) { events.add("leader:" + leader); }

        /** Waits for the event, passing over others. */
        void await(String event) throws InterruptedException
        {
            // Starting from "" forces at least one poll. Events other than the awaited one are
            // discarded, so a later await cannot find them.
            for (String next = ""; !next.equals(event); )
            {
                // Each poll waits up to 15 seconds; a null result means nothing arrived, and the
                // test fails with the awaited event in the message.
                next = events.poll(15, TimeUnit.SECONDS);
                assertNotNull(next, "waiting for " + event);
            }
        }

        /** Whether a message is heard within the time, passing over membership events. */
        boolean hearsMessageWithin(long millis) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            // The remaining time is recomputed before each poll, so skipped membership events do
            // not extend the window. Once the deadline passes, poll returns null immediately if
            // the queue is empty.
            for (String next; (next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (next.startsWith("msg:"))
                    return true;
            return false;
        }

        /** The next message heard, passing over membership events. */
        String nextMessage() throws InterruptedException
        {
            for (String next = ""; ; )
            {
                next = events.poll(15, TimeUnit.SECONDS);
                assertNotNull(next, "waiting for a message");
                // Membership events are consumed and dropped here as well.
                if (next.startsWith("msg:"))
                    return next;
            }
        }
    }

    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    String startServer() throws Exception
    {
        int port = freePort();
        _servers.add(new EmsServer(port));
        return "tcp://localhost:" + port;
    }

    void stopServer(int index) throws Exception
    {
        _servers.get(index).stop();
    }

    /** The server's TCP connector: its client connections and its listener. */
    TransportConnector connector(int server)
    {
        // Returns the broker's first transport connector, which tests use to cap consumers per
        // connection or to reach its TCP listener.
        return _servers.get(server).getBroker().getTransportConnectors().get(0);
    }

    /** Cuts the server's connection with this client ID off, as a failing client would. */
    void cutOff(int server, String clientID) throws Exception
    {
        // Compares the given ID with each broker client's connection ID and raises an IOException
        // on each match, so the broker drops that connection without a clean close. If nothing
        // matches, nothing happens.
        for (Connection connection : _servers.get(server).getBroker().getBroker().getClients())
            if (clientID.equals(connection.getConnectionId()))
                connection.serviceException(new IOException("cut off"));
    }

    static Properties properties(String serverUrl)
    {
        Properties properties = new Properties();
        properties.setProperty(TibQin.SERVERURL_PROP, serverUrl);
        // A 500 ms recovery timer and a 250 ms delay between attempts keep failover quick;
        // badConfigurationIsRefused shows that a 600 ms delay against this timer is refused.
        properties.setProperty(TibQin.RECOVERY_TIMER_TIMEOUT_PROP, "500");
        properties.setProperty(TibQin.RECOVERY_ATTEMPT_DELAY_PROP, "250");
        return properties;
    }

    TibQinGroupConnection connect(String group, String member, TibQinGroupConfigurer.MemberType type, Properties properties)
        throws TibQinException
    {
        TibQinGroupConnection connection = TibQinGroupConnectionFactory.createGroupConnection(
            new TibQinEMSGroupConfigurer(group, member, type, properties));
        // The member is kept even if it is never started, so closeAll still closes it; if
        // construction throws, nothing is kept.
        _members.add(connection);
        return connection;
    }

    /** Connects a member with a Recorder as its listener and starts it. */
    Recorder join(String group, String member, TibQinGroupConfigurer.MemberType type, String serverUrl)
        throws TibQinException
    {
        TibQinGroupConnection connection = connect(group, member, type, properties(serverUrl));
        Recorder recorder = new Recorder();
        // The listener is registered before start, so the events that start() reports for the
        // current members and leader are heard.
        connection.registerListener(recorder);
        connection.start();
        return recorder;
    }

    TibQinGroupConnection member(String name)
    {
        for (TibQinGroupConnection connection : _members)
            if (connection.getMemberName().equals(name))
                return connection;
        // Returns null when no kept member has that name.
        return null;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms and fails with "timed out" once 15 seconds have passed.
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    @AfterEach
    void closeAll() throws Exception
    {
        // Members close before the servers stop, so their leaving reaches the other members
        // through a live server.
        for (TibQinGroupConnection member : _members)
            member.close();
        for (EmsServer server : _servers)
            server.stop();
    }
}
