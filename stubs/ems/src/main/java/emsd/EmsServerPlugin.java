/*
 * Part of the EMS server stand-in (see EmsServer): what the EMS server does
 * beyond messaging and the project relies on.
 * - Each client connection gets a numeric id, increasing from 1.
 * - A connection's start and end are published to the topics
 *   $sys.monitor.connection.connect and $sys.monitor.connection.disconnect,
 *   with the properties event_class, conn_clientid, conn_connid and, on
 *   disconnect, event_reason: "closed" when the client closed the connection,
 *   "terminated" when it failed.
 * - A message to the queue $sys.admin (from TibjmsAdmin) is answered on its
 *   JMSReplyTo with a MapMessage: int property "state" (4, active) and an
 *   entry per client connection, its id mapped to its client ID.
 */
package emsd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.broker.BrokerPluginSupport;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.command.ProducerId;
import org.apache.activemq.command.ProducerInfo;
import org.apache.activemq.command.SessionId;
import org.apache.activemq.state.ProducerState;
import org.apache.activemq.util.LongSequenceGenerator;

class EmsServerPlugin extends BrokerPluginSupport
{
    private static final ActiveMQQueue _ADMIN_QUEUE = new ActiveMQQueue("$sys.admin");
    private static final int _STATE_ACTIVE = 4;

    private final AtomicLong _nextConnectionId = new AtomicLong(1);
    // client ID and id of each open client connection, in the order they were made
    private final Map<ConnectionId, Object[]> _connections = new LinkedHashMap<ConnectionId, Object[]>();
    private final ProducerId _producerId = new ProducerId(new SessionId(new ConnectionId("emsd"), 1), 1);
    private final LongSequenceGenerator _messageIds = new LongSequenceGenerator();

    @Override
    public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception
    {
        super.addConnection(context, info);
        long id = _nextConnectionId.getAndIncrement();
        synchronized (_connections)
        {
            _connections.put(info.getConnectionId(), new Object[] { info.getClientId(), id });
        }
        _publish(context, "connection.connect", info.getClientId(), id, null);
    }

    @Override
    public void removeConnection(ConnectionContext context, ConnectionInfo info, Throwable error) throws Exception
    {
        super.removeConnection(context, info, error);
        Object[] connection;
        synchronized (_connections)
        {
            connection = _connections.remove(info.getConnectionId());
        }
        if (connection != null)
            _publish(context, "connection.disconnect", (String)connection[0], (Long)connection[1],
                     (error == null) ? "closed" : "terminated");
    }

    @Override
    public void send(ProducerBrokerExchange exchange, Message message) throws Exception
    {
        if (!_ADMIN_QUEUE.equals(message.getDestination()))
        {
            super.send(exchange, message);
            return;
        }
        ActiveMQMapMessage reply = new ActiveMQMapMessage();
        reply.setIntProperty("state", _STATE_ACTIVE);
        synchronized (_connections)
        {
            for (Object[] connection : _connections.values())
                reply.setString(String.valueOf(connection[1]), (String)connection[0]);
        }
        _send(exchange.getConnectionContext(), message.getReplyTo(), reply);
    }

    private void _publish(ConnectionContext context, String eventClass, String clientID, long id, String reason)
    {
        try
        {
            ActiveMQMessage event = new ActiveMQMessage();
            event.setStringProperty("event_class", eventClass);
            event.setStringProperty("conn_clientid", clientID);
            event.setLongProperty("conn_connid", id);
            if (reason != null)
                event.setStringProperty("event_reason", reason);
            _send(context, new ActiveMQTopic("$sys.monitor." + eventClass), event);
        }
        catch (Exception e)
        {
            // the server is stopping: nobody is left to tell
        }
    }

    private void _send(ConnectionContext context, ActiveMQDestination destination, ActiveMQMessage message)
        throws Exception
    {
        message.setMessageId(new MessageId(_producerId, _messageIds.getNextSequenceId()));
        message.setProducerId(_producerId);
        message.setDestination(destination);
        message.setPersistent(false);
        message.setTimestamp(System.currentTimeMillis());
        message.setResponseRequired(false);
        ProducerBrokerExchange exchange = new ProducerBrokerExchange();
        exchange.setConnectionContext(context);
        exchange.setMutable(true);
        exchange.setProducerState(new ProducerState(new ProducerInfo()));
        super.send(exchange, message);
    }
}
