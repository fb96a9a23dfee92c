/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.admin.TibjmsAdmin, which is not
 * served: asks the EMS server stand-in (emsd.EmsServer) over JMS. A request is
 * a message to the queue $sys.admin; the server answers on its JMSReplyTo with
 * a MapMessage whose int property "state" is the server state and whose
 * entries map each client connection's id to its client ID.
 */
package com.tibco.tibjms.admin;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

public class TibjmsAdmin
{
    private static final long _TIMEOUT = 10000;

    private Connection _connection;
    private Session _session;
    private MessageProducer _producer;
    private TemporaryQueue _replyQueue;
    private MessageConsumer _consumer;

    public TibjmsAdmin(String url, String userName, String password, Map sslParams) throws TibjmsAdminException
    {
        try
        {
            _connection = new TibjmsConnectionFactory(url, null, sslParams).createConnection(userName, password);
            _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            _producer = _session.createProducer(_session.createQueue("$sys.admin"));
            _replyQueue = _session.createTemporaryQueue();
            _consumer = _session.createConsumer(_replyQueue);
            _connection.start();
        }
        catch (JMSException e)
        {
            close();
            throw new TibjmsAdminException("Unable to reach the server at " + url, e);
        }
    }

    private synchronized MapMessage _request() throws JMSException, TibjmsAdminException
    {
        Message request = _session.createMessage();
        request.setJMSReplyTo(_replyQueue);
        _producer.send(request);
        Message reply = _consumer.receive(_TIMEOUT);
        if (!(reply instanceof MapMessage))
            throw new TibjmsAdminException("No answer from the server", null);
        return (MapMessage)reply;
    }

    public ServerInfo getInfo() throws TibjmsAdminException
    {
        try
        {
            // Only the state is read from the reply here, while the library's ServerInfo reports
            // many more server figures.
            return new ServerInfo(_request().getIntProperty("state"));
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException(e.getMessage(), e);
        }
    }

    public StateInfo getStateInfo() throws TibjmsAdminException
    {
        return new StateInfo(getInfo().getState());
    }

    /** The server's client connections, in the order they were made. */
    public ConnectionInfo[] getConnections() throws TibjmsAdminException
    {
        try
        {
            MapMessage reply = _request();
            List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
            for (Enumeration names = reply.getMapNames(); names.hasMoreElements(); )
            {
                String id = (String)names.nextElement();
                connections.add(new ConnectionInfo(Long.parseLong(id), reply.getString(id)));
            }
            connections.sort(Comparator.comparingLong(ConnectionInfo::getID));
            return connections.toArray(new ConnectionInfo[0]);
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException(e.getMessage(), e);
        }
    }

    public void close() throws TibjmsAdminException
    {
        try
        {
            if (_connection != null)
                _connection.close();
        }
        catch (JMSException e)
        {
            throw new TibjmsAdminException(e.getMessage(), e);
        }
    }
}
