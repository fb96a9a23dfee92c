/*
 * Starts EmsServer instances on ports the OS reported free and keeps track of them, along with any
 * AutoCloseable a test registers. stopAll closes the registered objects first and then stops every
 * server. Static helpers pick a free port, time a connection attempt that must fail, and
 * round-trip an object through Java serialization.
 */
package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import emsd.EmsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.junit.jupiter.api.AfterEach;

/** Starts EMS server stand-ins on free ports for a test and stops them after it. */
abstract class UFOTestSupport
{
    private final List<EmsServer> _servers = new ArrayList<EmsServer>();
    private final List<AutoCloseable> _closeables = new ArrayList<AutoCloseable>();

    /**
     * Binding port 0 lets the OS choose an unused port, which is released at once; something else
     * could take it before the server binds it.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Asserts that the factory fails to connect, after at least the minimum time. */
    static void assertFailsAfter(long minimum, TibjmsUFOConnectionFactory factory)
    {
        long start = System.currentTimeMillis();
        assertThrows(JMSException.class, factory::createConnection);
        // The elapsed time covers the whole createConnection call, so the check passes only if the
        // factory spent at least the minimum before giving up.
        assertTrue(System.currentTimeMillis() - start >= minimum);
    }

    /** The object as read back from its serialized form. */
    @SuppressWarnings("unchecked")
    static <T> T readBack(T object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(object);
        }
        // Deserializes from a copy of the written bytes, so the result is a new object built only
        // from what serialization kept.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return (T)in.readObject();
        }
    }

    /** Starts a server stand-in; returns its URL. */
    String startServer(int port) throws Exception
    {
        // The server is listed as soon as it is constructed, so stopAll stops it; its position in
        // the list is the index stopServer takes.
        _servers.add(new EmsServer(port));
        return "tcp://localhost:" + port;
    }

    String startServer() throws Exception
    {
        return startServer(freePort());
    }

    void stopServer(int index) throws Exception
    {
        _servers.get(index).stop();
    }

    <T extends AutoCloseable> T closeLater(T closeable)
    {
        _closeables.add(closeable);
        return closeable;
    }

    @AfterEach
    void stopAll() throws Exception
    {
        // Registered objects close while the servers are still running. A close failure is
        // swallowed so that the remaining objects still close and every server still stops.
        for (AutoCloseable closeable : _closeables)
        {
            try { closeable.close(); } catch (Exception e) { }
        }
        for (EmsServer server : _servers)
            server.stop();
    }
}
