/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsConnection, which is not
 * served: an ActiveMQ Classic connection whose sessions are TibjmsSessions.
 */
package com.tibco.tibjms;

import java.io.IOException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.DefaultTransportListener;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;
import org.apache.activemq.util.JMSExceptionSupport;

public class TibjmsConnection extends ActiveMQConnection
{
    private volatile boolean _disconnected = false;
    private volatile ExceptionListener _listener = null;

    protected TibjmsConnection(Transport transport, IdGenerator clientIdGenerator,
                               IdGenerator connectionIdGenerator, JMSStatsImpl stats) throws Exception
    {
        super(transport, clientIdGenerator, connectionIdGenerator, stats);
        // as EMS does, report the loss of the server on a thread of its own, once the
        // connection has let go of its sessions, so that the listener may reconnect
        addTransportListener(new DefaultTransportListener() {
            @Override
            public void onException(IOException error)
            {
                ExceptionListener listener = _listener;
                if (listener != null)
                    new Thread(() -> listener.onException(JMSExceptionSupport.create(error)),
                               "TibjmsConnection ExceptionListener").start();
            }
        });
    }

    /** True once the connection to the server failed or was closed. */
    public boolean isDisconnected()
    {
        return _disconnected || isClosed();
    }

    /** No tracing is configured in the stand-in. */
    public int getTraceTarget()
    {
        return 0;
    }

    @Override
    public void onException(IOException error)
    {
        _disconnected = true;
        super.onException(error);
    }

    @Override
    public ExceptionListener getExceptionListener()
    {
        return _listener;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener)
    {
        _listener = listener;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        return new TibjmsSession(this, getNextSessionId(), transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                                 isDispatchAsync(), isAlwaysSessionAsync());
    }
}
