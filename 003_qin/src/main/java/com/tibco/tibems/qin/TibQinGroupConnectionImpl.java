/*
 * Keeps one member's view of a named group on a JMS server: who the other members are, which
 * participant leads, and a channel for map messages to one member or to the whole group.
 * initialize loads the settings and connects. It opens a consumer connection with no client ID
 * that listens on this member's topic, the group topic and the connection-monitor topic. It opens
 * a producer connection whose client ID encodes prefix, group, member type and name, so the
 * server's admin API and monitor events can be mapped back to members. JMS listener threads only
 * post GMSEvent objects into a deadline-ordered queue, and a single DispatchTimer thread drains
 * that queue and does all membership changes and listener callbacks. The leader is the participant
 * with the smallest server connection ID. A consumer-connection failure runs a recovery that
 * rebuilds the producer side, merges new members at once and prunes missing ones after a delay.
 */
package com.tibco.tibems.qin;

import static com.tibco.tibems.qin.TibQinx.QIN_LOGGER;

import com.tibco.tibems.ufo.TibjmsUFOConnectionFactory;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

class TibQinGroupConnectionImpl implements TibQinGroupConnection, TibQinxConst
{
    private TibQinGroupConfigurer.MemberType _memberType = null;
    private String                          _groupName  = null;
    private String                          _memberName = null;
    /**
     * Built in _loadTransportProperties as prefix.group.type.member, and only the producer
     * connection carries it, so a second member with the same name fails at producer creation with
     * InvalidClientIDException.
     */
    private String                          _clientId = null;
    private Properties                      _properties = null;
    private Map<Object, Object>             _sslParams = null;

    /**
     * Passed as given to the fault-tolerant consumer factory; the admin query later splits the
     * factory's current URL on commas.
     */
    private String                          _serverUrls = null;

    private String                          _userName = null;
    private String                          _password = null;
    private String                          _qinPrefix  = null;
    /**
     * Name of the message property that carries the sender's member name; it is set on every send
     * and read by DataMessageListener to drop unsigned messages and this member's own messages.
     */
    private String                          _sourceField = null;

    /**
     * Guards the lifecycle flags, the connection objects and the recovery counters, and is also
     * the monitor that recovery threads wait on in _setRecovery.
     */
    private Object                          _lock = new Object();
    /**
     * _started is set once, so the _CONNECTION_START replay is posted only by the first start();
     * _stopped toggles with start/stop and gates data delivery and membership callbacks.
     */
    private boolean                         _started = false;
    private boolean                         _stopped = true;
    /**
     * The producer side: a plain connection with this member's client ID, used only by sendMessage
     * and replaced during recovery.
     */
    private TibjmsConnectionFactory         _factory = null;
    private Connection                      _connection = null;
    private Session                         _session = null;
    private MessageProducer                 _producer = null;
    /**
     * The consumer side: a reconnecting factory whose connection receives data and monitor events;
     * its exception listener drives recovery.
     */
    private TibjmsUFOConnectionFactory      _consumerFact = null;
    private Connection                      _consumerConn = null;
    private Session                         _consumerSess = null;
    private MessageConsumer                 _consumer = null;
    private MessageConsumer                 _groupConsumer = null;
    private MessageConsumer                 _monitorConsumer = null;
    /**
     * Counts recovery rounds since the last successful rebuild; _testRecoveredAttempt compares it
     * with _recoveryAttemptCount and the rebuild resets it to 0.
     */
    private int                             _recoveryAttempted = 0;
    /**
     * True while ConsumerConnectionExceptionListener runs; it serializes recoveries and makes
     * _cleanup leave the consumer connection open for the recovery thread to close.
     */
    private boolean                         _recovering = false;

    private boolean                         _closed = false;
    /**
     * Member name to server connection ID and type, including observers; its monitor also guards
     * _leader. The table is replaced wholesale at connect time.
     */
    private Hashtable<String, MemberInfo>   _members = new Hashtable<>();
    private String                          _leader = null;
    /**
     * Monitor the dispatch thread waits on. _postEvent notifies it when a new head event arrives,
     * and close waits on it for an in-flight event.
     */
    private Object                          _dispatchLock = new Object();
    /**
     * The event being handled outside the locks, or null; close waits until it is cleared unless
     * close runs on the dispatch thread itself.
     */
    private Object                          _inEventSubmit = null;
    private DispatchTimer                   _dispatchTimer = null;
    /**
     * Kept sorted by absolute deadline, ascending; an event whose deadline equals existing ones
     * goes after them, so equal-deadline events are handled in posting order.
     */
    private LinkedList<GMSEvent>            _events = new LinkedList<>();
    private LinkedList<TibQinGroupListener> _listeners = new LinkedList<>();
    /**
     * Membership listeners are kept here as well as in _listeners, so one object can receive both
     * data and membership callbacks.
     */
    private LinkedList<TibQinGroupMembershipListener> _mlisteners = new LinkedList<>();
    /**
     * Defaults; _loadTransportProperties replaces each of these only with a positive value from
     * the properties.
     */
    private int                             _connectAttemptCount = 2;
    private int                             _connectAttemptDelay = 500;
    private int                             _recoveryAttemptCount = 500000000;
    private int                             _recoveryAttemptDelay = 500;
    private int                             _recoveryTimerTimeout = 5000;

    /**
     * Event type codes that _handleEvent switches on; the data field of each event must hold the
     * matching record class or the event is skipped.
     */
    private static final int                _DATA_MSG            = 0;
    private static final int                _MEMBER_ADD          = 1;
    private static final int                _MEMBER_DOWN         = 2;
    private static final int                _CONNECTION_START    = 3;
    private static final int                _SELF_DISCONNECT     = 10;
    private static final int                _NEW_MEMBERS_ADD     = 11;
    private static final int                _OTHER_DISCONNECT    = 12;

    /**
     * The single thread that handles queued events. Each _dispatchAsyncEvent call handles at most
     * one event, and the loop ends when valid is cleared or the connection is closed.
     */
    class DispatchTimer implements Runnable
    {
        /**
         * Cleared by close and by an interrupt inside _dispatchAsyncEvent; _dispatcherIsValid
         * reads it to stop callbacks once close has begun.
         */
        boolean valid = true;
        /**
         * close compares the calling thread with this one so that a listener calling close from a
         * callback does not wait on itself.
         */
        Thread _t = null;
        DispatchTimer()
        {
            // The thread starts inside the constructor, so creating a DispatchTimer begins
            // draining whatever events are already queued.
            _t = new Thread(this);
            _t.setName("TibQinGroupConnection DispatchTimer ("+_memberName+")");
            QIN_LOGGER.fine("Starting dispatch timer for "+_memberName+".");
            _t.start();
        }

        @Override
        public void run() {
            QIN_LOGGER.fine("Running dispatch timer for "+_memberName+".");
            while (valid)
            {
                synchronized(_lock)
                {
                    if (_closed)
                    {
                        QIN_LOGGER.fine("Connection closed, skipping dispatch for "+_memberName+".");
                        return;
                    }
                }
                _dispatchAsyncEvent();
            }
            QIN_LOGGER.finest("Returning from dispatch timer for \""+_memberName+"\".");
        }
    }

    /**
     * Payload of a _DATA_MSG event: the sender's member name and a string copy of the received
     * MapMessage.
     */
    private class DataRecord
    {
        String                      source = null;
        HashMap<String, String>     message = null;
        public DataRecord(String sourceName, HashMap<String, String> message)
        {
            this.source = sourceName;
            this.message = message;
        }
    }

    /**
     * Payload of the member-down events; failed is true when the monitor's reason matched
     * _CONNECTION_TERMINATED, which selects onMemberFailed over onMemberDown.
     */
    private class MemberDownRecord
    {
        String name     = null;
        boolean failed  = false;
        public MemberDownRecord(String mName, boolean mFailed)
        {
            name    = mName;
            failed  = mFailed;
        }
    }

    /**
     * Payload of a _MEMBER_ADD event: the member name parsed from the client ID and the connection
     * details from the monitor message.
     */
    private class MemberRecord
    {
        String name         = null;
        MemberInfo info  = null;
        public MemberRecord(String mName, MemberInfo mInfo)
        {
            this.name = mName;
            this.info = mInfo;
        }
    }

    /**
     * connId is the server's connection ID. The participant with the smallest value is leader, and
     * the value is updated in place when a known member reconnects.
     */
    private class MemberInfo
    {
        long        connId = 0;
        TibQinGroupConfigurer.MemberType type = null;

        public MemberInfo(long id, TibQinGroupConfigurer.MemberType mType)
        {
            this.connId = id;
            this.type = mType;
        }
    }

    /**
     * timeout starts as a delay in milliseconds, and _postEvent adds the current time to make it
     * an absolute deadline. For example, a delay of 5000 posted at time 1000 is due at 6000.
     */
    private class GMSEvent
    {
        int         type = 0;
        Object      data = null;
        long        timeout = 0;

        public GMSEvent(int t, Object info, long to)
        {
            this.type = t;
            this.data = info;
            this.timeout = to;
        }

        /**
         * No delay, so the event is due as soon as it is posted.
         */
        public GMSEvent(int t, Object info) {
            this(t, info, 0);
        }

        public GMSEvent(int t)
        {
            this(t, null, 0);
        }
    }

    /**
     * MessageListener which receives all messages
     */
    private class DataMessageListener implements MessageListener
    {
        /**
         * Runs on a JMS delivery thread. It only filters and copies the message, then hands it to
         * the dispatch thread, so listener code never runs on the JMS thread.
         */
        public void onMessage(Message msg)
        {
            QIN_LOGGER.fine("Received data message for \""+_memberName+"\".");
            synchronized(_lock)
            {
                // Messages that arrive while stopped are discarded, not buffered for a later
                // start.
                if (_stopped)
                {
                    QIN_LOGGER.fine("Connection stopped, ignoring data message for \""+_memberName+"\".");
                    return;
                }
            }
            String sourceMemberName = null;
            HashMap<String, String> map = new HashMap<>();
            try
            {
                sourceMemberName = msg.getStringProperty(_sourceField);
                if (sourceMemberName == null)
                {
                    QIN_LOGGER.fine("No source member, ignoring data message for \""+_memberName+"\".");
                    return;
                }
                // Both consumers were made with noLocal, but sends go through the separate
                // producer connection, so group broadcasts come back to the sender and are dropped
                // here by source name.
                if (sourceMemberName.compareTo(_memberName) == 0)
                {
                    QIN_LOGGER.fine("Message is from this member connection, ignoring data message for \""+_memberName+"\".");
                    return;
                }
                if (msg instanceof MapMessage)
                {
                    // Every map entry is read with getString, so listeners receive all values as
                    // strings under the MapMessage conversion rules.
                    Enumeration mapNames = ((MapMessage)msg).getMapNames();
                    while (mapNames.hasMoreElements())
                    {
                        String key = (String)mapNames.nextElement();
                        map.put(key, ((MapMessage)msg).getString(key));
                    }
                }
                else
                {
                    QIN_LOGGER.fine("Ignoring non-map data message for \""+_memberName+"\" from \""+sourceMemberName+"\".");
                    return;
                }
            }
            catch (JMSException ex)
            {
                QIN_LOGGER.log(Level.WARNING,"Invalid Received Message for \""+_memberName+"\".",ex);
                return;
            }
            QIN_LOGGER.fine("Posting data message for \""+_memberName+"\" from \""+sourceMemberName+"\".");
            DataRecord msgData = new DataRecord(sourceMemberName, map);
            // Posted with no delay, so it is handled in arrival order after any events already
            // due.
            _postEvent(new GMSEvent(_DATA_MSG, msgData));
        }
    }
    /**
     * MessageListener which receives all membership change messages
     */
    private class MembershipMessageListener implements MessageListener
    {
        /**
         * Turns monitor connect and disconnect events for client IDs of this group into queued
         * membership events; IDs that _getMember cannot parse are ignored.
         */
        public void onMessage(Message msg)
        {
            try
            {
                String  eventClass      = msg.getStringProperty(_CONNECTION_MONITOR_EVENTCLASS);
                if (eventClass.compareTo(_CONNECTION_MONITOR_CONNECT) == 0)
                {
                    String  clientID        = msg.getStringProperty(_CONNECTION_MONITOR_CLIENTID);
                    String memberName       = _getMember(clientID);
                    // The type comes only from the client ID prefix; anything not matching the
                    // participant prefix is treated as an observer.
                    TibQinGroupConfigurer.MemberType memberType = TibQinGroupConnectionImpl.this._isParticipant(clientID) ? TibQinGroupConfigurer.MemberType.PARTICIPANT : TibQinGroupConfigurer.MemberType.OBSERVER;
                    long    connID          = msg.getLongProperty(_CONNECTION_MONITOR_CONNECTIONID);

                    QIN_LOGGER.fine("Received member connect from "+memberName+" to "+_memberName+".");

                    if (memberName != null) {
                        MemberRecord newMember = new MemberRecord(memberName, new MemberInfo(connID, memberType));
                        // _handleMemberConnect does the actual table change on the dispatch
                        // thread.
                        _postEvent(new GMSEvent(_MEMBER_ADD, newMember));
                    }
                }
                else if (eventClass.compareTo(_CONNECTION_MONITOR_DISCONNECT) == 0)
                {
                    String  clientID        = msg.getStringProperty(_CONNECTION_MONITOR_CLIENTID);
                    String  disconnReason   = msg.getStringProperty(_CONNECTION_MONITOR_EVENTREASON);
                    String     memberName      = _getMember(clientID);

                    QIN_LOGGER.fine("Received member disconnect from "+memberName+" to "+_memberName+".");

                    if (memberName != null) {
                        boolean mFailed = false;
                        // Any reason other than the terminated constant is reported as a normal
                        // departure.
                        if (disconnReason.equals(_CONNECTION_TERMINATED)) {
                            mFailed = true;
                        }
                        // Queued at once, but phase 1 only schedules phase 2 after
                        // _recoveryTimerTimeout, giving the member time to reappear on the server.
                        _postEvent(new GMSEvent(_MEMBER_DOWN, new MemberDownRecord(memberName, mFailed)));
                    }
                }
                else
                {
                    QIN_LOGGER.warning("Invalid Received Group Membership Message to "+_memberName+".");
                }
            }
            catch (JMSException ex)
            {
                QIN_LOGGER.log(Level.WARNING,"Invalid Received Message to "+_memberName+".",ex);
            }
        }
    }
    /**
     * Reports the start/stop state, not the connection state: true from start() until stop().
     */
    private boolean _isStarted()
    {
        synchronized(_lock)
        {
            if (_stopped)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Installed only while _createGroupConnection is building the connection and replaced once
     * setup succeeds. It asks the consumer factory to recover the connection and then closes it,
     * logging any error.
     */
    private class CreationExceptionListener implements
            ExceptionListener
    {
        Connection _connection = null;
        CreationExceptionListener(Connection conn) {
            _connection = conn;
        }

        public void onException(JMSException ex)
        {
            try {
                _consumerFact.recoverConnection(_connection);
                _connection.close();
            }
            catch (JMSException e) {
                QIN_LOGGER.log(Level.FINE,"Exception handling broken connection for "+_memberName+".", e);
            }
        }
    }

    private class ConsumerConnectionExceptionListener implements
            ExceptionListener
    {
        /**
         * The recovery path for the consumer connection. It claims the recovery flag, drops queued
         * events, schedules a delayed prune of missing members, and lets the factory reconnect. It
         * then rebuilds the producer connection on whichever server was reached and queues an
         * immediate merge of current members. Each exit clears _recovering and notifies waiters.
         */
        public void onException(JMSException ex)
        {
            // Try to retry the connection
            TibjmsUFOConnectionFactory consumerFact = null;
            TibjmsConnectionFactory factory = null;
            Connection consumerConn = null;
            Connection connection = null;
            boolean recovered = false;

            // Blocks while an earlier recovery is still running, so only one runs at a time.
            _setRecovery();

            synchronized(_events)
            {
                // Queued events describe the state before the failure; membership is rebuilt by
                // the _NEW_MEMBERS_ADD and _SELF_DISCONNECT events posted below.
                _events.clear();
            }
            synchronized(_lock)
            {
                consumerFact = _consumerFact;
                consumerConn = _consumerConn;
                if (_closed) {
                    QIN_LOGGER.finest("Connection is marked as closed, resetting reconnect attempts to 1 for "+_memberName+".");
                    // With a closed connection, one reconnect attempt makes recoverConnection give
                    // up quickly instead of retrying.
                    consumerFact.setReconnAttemptCount(1);
                }
            }

            // Due _recoveryTimerTimeout ms from now. When it fires, _handleSelfDisconnect
            // re-queries the server and removes members that did not come back during that time.
            _postEvent(new GMSEvent(_SELF_DISCONNECT, null, _recoveryTimerTimeout));


            try {
                QIN_LOGGER.fine("Attempting to recover connection for "+_memberName+".");
                // On failure the whole group connection is closed, because no server could be
                // reached.
                consumerFact.recoverConnection(consumerConn);
            }
            catch (JMSException e) {
                synchronized(_lock)
                {
                    if (! _closed)
                    {
                        QIN_LOGGER.log(Level.WARNING,"Connection recovery failed for "+_memberName+".",e);
                    }
                    _recovering = false;
                    _lock.notifyAll();
                }
                close();
                return;
            }

            // Each round increments the counter. With a count of 3, rounds 1 to 3 continue and
            // round 4 closes the connection unless a successful rebuild reset the counter.
            if (!TibQinGroupConnectionImpl.this._testRecoveredAttempt()) {
                synchronized(_lock) {
                    if (! _closed)
                    {
                        QIN_LOGGER.warning("The maximum recovery attempt count is reached. Connection Recovery is failed for "+_memberName+".");
                    }
                    _recovering = false;
                    _lock.notifyAll();
                }
                close();
                return;
            }

            // After recovery this is the one server the factory reached, and the producer
            // connection and admin queries target it.
            String currServer = consumerFact.getCurrentUrl();
            if (currServer != null) {
                try {
                    QIN_LOGGER.fine("Trying to connect to "+currServer+" for "+_memberName+".");
                    // The rebuilt producer connection reuses this member's client ID, so it
                    // registers on the recovered server under the same member name.
                    factory = new TibjmsConnectionFactory(currServer, _clientId, _sslParams);
                    connection = factory.createConnection(_userName, _password);
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    MessageProducer producer = session.createProducer(null);
                    producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

                    // Due now, so it is queued ahead of the _SELF_DISCONNECT posted above. For
                    // example, with a 5000 ms timer, new members are merged at once and missing
                    // ones are pruned about five seconds later.
                    _postEvent(new GMSEvent(_NEW_MEMBERS_ADD));

                    synchronized(_lock)
                    {
                        // _cleanup nulls _connection when close runs, so after a close the rebuilt
                        // objects are not installed.
                        if (_connection != null)
                        {
                            _connection = connection;
                            _session = session;
                            _producer = producer;
                            _factory = factory;
                        }
                        recovered = true;
                    }
                }
                catch (JMSException e) {
                    QIN_LOGGER.log(Level.FINE,"Connection to "+currServer+"failed for "+_memberName+".",e);
                }
            }

            boolean closed = false;
            synchronized(_lock) {
                if (recovered) {
                    _resetRecoveredAttempt();
                }
                // When the connection was closed during recovery, _cleanup skipped the consumer
                // connection because _recovering was true, so it and the new producer connection
                // are closed here instead.
                if (_closed) {
                    if (_consumerFact != null) {
                        closed = true;
                    }
                }
                _recovering = false;
                _lock.notifyAll();
            }
            if (closed) {
                QIN_LOGGER.finest("Closing connections on exception for "+_memberName+".");
                try {
                    consumerConn.close();
                    if (connection != null) {
                        connection.close();
                    }
                }
                catch (JMSException jmsex) {
                    QIN_LOGGER.log(Level.FINE,"Error closing connections for "+_memberName+".",jmsex);
                }
            }
        }
    }
    /**
     * Increments first, then compares, so the check passes while the total number of rounds is at
     * most _recoveryAttemptCount.
     */
    private boolean _testRecoveredAttempt()
    {
        synchronized(_lock)
        {
            _recoveryAttempted++;
            if (_recoveryAttempted <= _recoveryAttemptCount)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    private void _resetRecoveredAttempt()
    {
        synchronized(_lock)
        {
            _recoveryAttempted = 0;
        }
    }
    /**
     * Re-elects only when the departed member was the leader; otherwise _leader is written back
     * unchanged. The caller must already have removed the member from _members, or it could be
     * chosen again.
     */
    private void _updateLeader(String member)
    {
        if (member == null) {
            return;
        }

        synchronized(_members)
        {
            String leader = _leader;
            if (leader != null)
            {
                if (member.compareTo(leader) == 0)
                {
                    QIN_LOGGER.fine("Leader left the group, finding new leader for \""+_groupName+"\".");
                    leader = null;
                    if (!_members.isEmpty()) {
                        Enumeration<String> keys = _members.keys();
                        while (keys.hasMoreElements()) {
                            String nextMember = keys.nextElement();
                            MemberInfo memInfo = _members.get(nextMember);
                            if (memInfo.type == TibQinGroupConfigurer.MemberType.PARTICIPANT) {
                                // Smallest connId among participants wins. For example, after
                                // leader B leaves with A(7, participant) and C(1, observer) left,
                                // C is skipped and A becomes leader. With no participant left, the
                                // leader becomes null.
                                if (leader == null || (memInfo.connId < _members.get(leader).connId))
                                {
                                    leader = nextMember;
                                    QIN_LOGGER.fine("Elected "+leader+" as leader of \""+_groupName+"\".");
                                }
                            }
                        }
                    }
                    else
                    {
                        QIN_LOGGER.fine("No members in group named \""+_groupName+"\".");
                    }
                }
            }
            _leader = leader;
        }
    }

    /**
     * Used after this member's own failure. It drops every locally known member absent from the
     * server's latest list, reports departed participants as failed (observers are dropped without
     * callbacks), then recomputes the leader.
     */
    private void _deleteMissingMembers(Hashtable<String, MemberInfo> latestMembers) {
        Vector<String> missMembers = new Vector<>();
        synchronized(_members)
        {
            if (_members.isEmpty())
            {
                // An empty local list means _clearMembers or _cleanup already ran; the leader is
                // left alone and no callbacks fire.
                return;
            }

            QIN_LOGGER.fine("Checking for deleted members from \""+_groupName+"\".");
            Set<String> keySet = _members.keySet();
            Iterator<String> keyIter = keySet.iterator();
            while (keyIter.hasNext())
            {
                String member = keyIter.next();
                if(!latestMembers.containsKey(member))
                {
                    if (_members.get(member).type == TibQinGroupConfigurer.MemberType.PARTICIPANT)
                    {
                        missMembers.add(member);
                    }
                    QIN_LOGGER.fine("Found member that isn't in the latest list for \""+_groupName+"\" \""+member+"\".");
                    // Removing through the key-set iterator removes the entry from the backing
                    // Hashtable without breaking the iteration.
                    keyIter.remove();
                }
            }
        }
        for (int i = 0; i < missMembers.size(); i++)
        {
            // Callbacks run after the _members lock is released, so listeners can call back into
            // this object.
            _onMemberFailed(missMembers.elementAt(i));
        }
        _updateLeader();
    }

    /**
     * Used when the admin query fails after this member's own failure. It wipes membership and
     * leader and reports this member itself as failed. The empty check means repeated failures
     * report that only once.
     */
    private void _clearMembers() {
        QIN_LOGGER.fine("Clearing all members from \""+_groupName+"\".");
        synchronized(_members)
        {
            if (_members.isEmpty())
            {
                return;
            }
            _members.clear();
            _leader = null;
        }
        _onMemberFailed(_memberName);
    }

    /**
     * Full re-election from the local table. Listeners hear only of a non-null leader that differs
     * from the previous one; a change to no leader is not reported.
     */
    private void _updateLeader()
    {

        String oldLeader = null;
        String newLeader = null;
        QIN_LOGGER.fine("Updating leader for \""+_groupName+"\".");
        synchronized(_members)
        {
            oldLeader = _leader;
            _leader = _findLeader();
            newLeader = _leader;
        }
        if (newLeader != null)
        {
            if (oldLeader == null || newLeader.compareTo(oldLeader) != 0)
            {
                _onNewLeader(newLeader);
            }
        }
    }

    /**
     * Applies a monitor connect event: it adds a new member, or updates the connId of a known
     * member that reconnected. onMemberUp fires only for newly added participants.
     */
    private void _handleMemberConnect(String member, MemberInfo info)
    {
        if (member == null) {
            return;
        }
        boolean added = false;
        boolean memberUp = false;
        boolean leaderUp = false;
        synchronized(_members)
        {
            // While the table is empty (after a clear or cleanup), connect events are ignored;
            // membership is rebuilt by the admin query in _handleNewMembers instead.
            if (_members.isEmpty())
            {
                return;
            }
            if (! _members.containsKey(member))
            {
                QIN_LOGGER.fine("Adding new member \""+member+"\" for group \""+_groupName+"\".");
                _members.put(member, info);
                added = true;
            }
            else
            {
                QIN_LOGGER.fine("Updating member \""+member+"\" for group \""+_groupName+"\".");
                MemberInfo oldInfo = _members.get(member);
                if (oldInfo.connId != info.connId)
                {
                    oldInfo.connId = info.connId;
                }
            }
            if (added)
            {
                if (info != null) {
                    if (info.type == TibQinGroupConfigurer.MemberType.PARTICIPANT)
                    {
                        memberUp = true;
                    }
                }
            }
            // update leader info for observer
            if (_leader == null)
            {
                if (info.type == TibQinGroupConfigurer.MemberType.PARTICIPANT)
                {
                    if (_memberType == TibQinGroupConfigurer.MemberType.OBSERVER)
                    {
                        QIN_LOGGER.fine("Setting leader for observer to \""+member+"\" for group \""+_groupName+"\".");
                        _leader = member;
                        leaderUp = true;
                    }
                }
            }
        }
        if (memberUp) {
            _onMemberUp(member);
        }
        if (leaderUp) {
            _onNewLeader(member);
        }
    }

    /**
     * Runs after recovery rebuilt the producer side. It queries the server, updates connIds of
     * known members, adds unknown ones, reports new participants as up, and elects a leader only
     * if none is set. Missing members are removed later by _handleSelfDisconnect.
     */
    private void _handleNewMembers()
    {
        TibjmsUFOConnectionFactory consumerFact = null;

        Hashtable<String, MemberInfo> members = null;

        synchronized(_lock)
        {
            consumerFact = _consumerFact;
        }
        if (consumerFact != null)
        {
            String currServer = consumerFact.getCurrentUrl();
            if (currServer != null)
            {
                try {
                    members = _queryGroupConnections(currServer);
                }
                catch (TibjmsAdminException adminEx)
                {
                    // An admin failure leaves the table as it is, and the later _SELF_DISCONNECT
                    // event handles the rest.
                    QIN_LOGGER.log(Level.FINE,"Error querying group connections from "+currServer,adminEx);
                    return;
                }

                Vector<String> newMembers = new Vector<>();
                Set<String> keys = members.keySet();
                Iterator<String> keyIter = keys.iterator();
                String newLeader = null;
                synchronized(_members)
                {
                    QIN_LOGGER.fine("Updating member list for group \""+_groupName+"\".");
                    while (keyIter.hasNext()) {
                        String member = keyIter.next();
                        if (_members.containsKey(member)) {
                            if (_members.get(member).connId != members.get(member).connId)
                            {
                                _members.get(member).connId = members.get(member).connId;
                            }
                            continue;
                        }
                        if (members.get(member).type == TibQinGroupConfigurer.MemberType.PARTICIPANT) {
                            newMembers.addElement(member);
                        }
                        _members.put(member, members.get(member));
                    }

                    if (_leader == null)
                    {
                        _leader = _findLeader();
                        newLeader = _leader;
                    }
                }

                for (int i = 0; i < newMembers.size(); i++) {
                    _onMemberUp(newMembers.elementAt(i));
                }
                if (newLeader != null)
                {
                    _onNewLeader(newLeader);
                }
            }
        }
    }

    /**
     * Members not in the local table are ignored. Known ones get a second check after
     * _recoveryTimerTimeout instead of being removed at once.
     */
    private void _handleDisconnectPhase1(MemberDownRecord mData) {
        if (mData == null || mData.name == null)
        {
            return;
        }

        synchronized(_members)
        {
            String member = mData.name;
            if (!_members.containsKey(member))
            {
                return;
            }
        }
        _postEvent(new GMSEvent(_OTHER_DISCONNECT, mData, _recoveryTimerTimeout));
    }

    /**
     * Replays the current participants and leader to membership listeners on the first start(), so
     * listeners added before start still learn the existing group. It calls the listeners
     * directly, bypassing the start and dispatcher checks in the _on helpers.
     */
    private void _handleStart()
    {
        String[] members = null;
        String leader = null;

        TibQinGroupMembershipListener[] mlisteners = _getMembershipListeners();
        if (mlisteners.length > 0)
        {
            Collection<String> participants = _getParticipants();
            if (participants != null) {
                members = participants.toArray(new String[0]);
            }
            synchronized(_members)
            {
                leader = _leader;
            }
            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    for (int j = 0; j < mlisteners.length; j++) {
                        mlisteners[j].onMemberUp(members[i]);
                    }
                }
            }
            if (leader != null) {
                for (int j = 0; j < mlisteners.length; j++) {
                    mlisteners[j].onNewLeader(leader);
                }
            }
        }
    }

    /**
     * Removes a member. Observers leave without callbacks. For a participant, the leader is
     * re-elected if needed, then down or failed is reported, then a new leader if it changed.
     */
    private void _deleteMember(String member, boolean failed) {
        if (member == null)
        {
            return;
        }
        String oldLeader = null;
        String newLeader = null;
        MemberInfo mInfo = null;

        synchronized(_members)
        {
            if (!_members.containsKey(member))
            {
                return;
            }
            else
            {
                oldLeader = _leader;
                mInfo = _members.get(member);
                _members.remove(member);
            }
        }

        if (mInfo.type != TibQinGroupConfigurer.MemberType.OBSERVER)
        {
            _updateLeader(member);
            synchronized(_members)
            {
                newLeader = _leader;
            }
            if (failed) {
                _onMemberFailed(member);
            } else {
                _onMemberDown(member);
            }
            if (newLeader != null)
            {
                if (oldLeader == null || oldLeader.compareTo(newLeader) != 0)
                {
                    _onNewLeader(newLeader);
                }
            }
        }
    }
    /**
     * Runs _recoveryTimerTimeout after this member's consumer connection failed. It compares the
     * local table with the server; if the server cannot be queried, it assumes this member lost
     * the group and clears everything.
     */
    public void _handleSelfDisconnect() {
        try {
            String currServer = null;
            TibjmsUFOConnectionFactory factory = null;
            synchronized(_lock)
            {
                factory = _consumerFact;
            }
            if (factory != null)
            {
                currServer = factory.getCurrentUrl();
                Hashtable<String, MemberInfo> latestMembers = _queryGroupConnections(currServer);
                this._deleteMissingMembers(latestMembers);
            }
        } catch (TibjmsAdminException e) {
            _clearMembers();
        }
    }

    /**
     * Second check on another member's departure, made against the server. If the member is really
     * gone it is removed, down or failed as the monitor reason said; if it is still connected,
     * only the leader is recomputed.
     */
    public void _handleDisconnectPhase2(MemberDownRecord mData) {
        if (mData == null || mData.name == null) {
            return;
        }
        String otherMember = mData.name;
        try {
            String currServer = null;
            TibjmsUFOConnectionFactory factory = null;
            synchronized(_lock)
            {
                factory = _consumerFact;
            }
            if (factory != null)
            {
                currServer = factory.getCurrentUrl();
                Hashtable<String, MemberInfo> latestMembers = _queryGroupConnections(currServer);
                if(!latestMembers.containsKey(otherMember)) {
                    // Both branches pass mData.failed through to _deleteMember.
                    if (mData.failed) {
                        _deleteMember(otherMember, true);
                    } else {
                        _deleteMember(otherMember, false);
                    }
                }
                else
                {
                    _updateLeader();
                }
            }
        } catch (TibjmsAdminException e) {
        }
    }

    /**
     * Returns a snapshot array, so callbacks run without the list lock and listeners may register
     * or unregister from inside a callback.
     */
    private TibQinGroupMembershipListener[] _getMembershipListeners() {
        TibQinGroupMembershipListener[] listeners = null;
        synchronized(_mlisteners)
        {
            listeners = _mlisteners.toArray(new TibQinGroupMembershipListener[0]);
        }
        return listeners;
    }

    /**
     * Delivers only while started. The dispatcher check is repeated per listener, so a close that
     * begins part-way through stops the remaining deliveries.
     */
    private void _onMemberUp(String member) {
        if (member == null) {
            return;
        }
        TibQinGroupMembershipListener[] mlisteners = _getMembershipListeners();
        if (_isStarted()) {
            for (int i = 0; i < mlisteners.length; i++)
            {
                if (_dispatcherIsValid())
                {
                    QIN_LOGGER.fine("Notifying listener of member \""+member+"\" coming up for group \""+_groupName+"\".");
                    mlisteners[i].onMemberUp(member);
                }
                else
                {
                    QIN_LOGGER.fine("Dispatcher is invalid for group \""+_groupName+"\".");
                }
            }
        }
    }

    /**
     * Same rules as _onMemberUp: snapshot the listeners, deliver only while started, and recheck
     * the dispatcher before each listener.
     */
    private void _onNewLeader(String member) {
        if (member == null) {
            return;
        }
        TibQinGroupMembershipListener[] mlisteners = _getMembershipListeners();
        if (_isStarted()) {
            for (int i = 0; i < mlisteners.length; i++) {
                if (_dispatcherIsValid())
                {
                    QIN_LOGGER.fine("Notifying listener of new leader for group \""+_groupName+"\".");
                    mlisteners[i].onNewLeader(member);
                }
                else
                {
                    QIN_LOGGER.fine("Dispatcher is invalid for group \""+_groupName+"\".");
                }
            }
        }
    }

    /**
     * Same delivery rules as _onMemberUp, used for members that left normally.
     */
    private void _onMemberDown(String member) {
        if (member == null) {
            return;
        }
        TibQinGroupMembershipListener[] mlisteners = _getMembershipListeners();
        if (_isStarted()) {
            for (int i = 0; i < mlisteners.length; i++) {
                if (_dispatcherIsValid())
                {
                    QIN_LOGGER.fine("Notifying listener of member down for group \""+_groupName+"\".");
                    mlisteners[i].onMemberDown(member);
                }
                else
                {
                    QIN_LOGGER.fine("Dispatcher is invalid for group \""+_groupName+"\".");
                }
            }
        }
    }

    /**
     * Same delivery rules as _onMemberUp. It also reports this member itself when _clearMembers
     * wipes the table.
     */
    private void _onMemberFailed(String member) {
        if (member == null) {
            return;
        }
        TibQinGroupMembershipListener[] mlisteners = _getMembershipListeners();
        if (_isStarted()) {
            for (int i = 0; i < mlisteners.length; i++) {
                if (_dispatcherIsValid())
                {
                    QIN_LOGGER.fine("Notifying listener of member failed for group \""+_groupName+"\".");
                    mlisteners[i].onMemberFailed(member);
                }
                else
                {
                    QIN_LOGGER.fine("Dispatcher is invalid for group \""+_groupName+"\".");
                }
            }
        }
    }

    /**
     * Data from a sender not yet in the local table is dropped. For example, a message handled
     * before that sender's connect event is lost, not delayed.
     */
    private void _handleDataMsg(String source, HashMap<String, String> map)
    {
        TibQinGroupListener[]   listeners = null;

        synchronized(_members)
        {
            if (_members.containsKey(source) == false) {
                QIN_LOGGER.fine("Skipping data message from source \""+source+"\" that isn't in the member list for the group \""+_groupName+"\".");
                return;
            }
        }
        synchronized(_listeners)
        {
            listeners = _listeners.toArray(new TibQinGroupListener[0]);
        }
        for (int i = 0; i < listeners.length; i++) {
            if (_dispatcherIsValid())
            {
                QIN_LOGGER.fine("Notifying listener of message from \""+source+"\" to \""+_memberName+"\".");
                listeners[i].onMessage(source, map);
            }
            else
            {
                QIN_LOGGER.fine("Dispatcher is invalid for group \""+_groupName+"\".");
            }
        }
        QIN_LOGGER.fine("Finished notifying listeners of message from \""+source+"\" to \""+_memberName+"\".");
    }

    /**
     * Maps a client ID to a member name, or null if it is outside this group or has an unknown
     * type segment. For example, with prefix p and group g, the ID p.g.<participant type>.alice
     * gives alice; dots inside the member name are kept.
     */
    private String _getMember(String clientID)
    {
        if (clientID == null) {
            return null;
        }
        String clientIDPrefix = _qinPrefix+"."+_groupName+".";

        if (clientID.startsWith(clientIDPrefix) == false) {
            return null;
        }
        String participantPrefix = clientIDPrefix+TibQinGroupConfigurer.MemberType.PARTICIPANT.toString()+".";
        String observerPrefix = clientIDPrefix+TibQinGroupConfigurer.MemberType.OBSERVER.toString()+".";

        if (clientID.startsWith(participantPrefix) == true)
        {
            return clientID.substring(participantPrefix.length());
        }
        else if (clientID.startsWith(observerPrefix) == true)
        {
            return clientID.substring(observerPrefix.length());
        }

        return null;
    }

    /**
     * A plain prefix test; callers treat every other ID as an observer, and IDs that _getMember
     * rejects are then dropped because their name is null.
     */
    private boolean _isParticipant(String clientID)
    {
        if (clientID == null) {
            return false;
        }
        String participantPrefix = _qinPrefix+"."+_groupName+"."+TibQinGroupConfigurer.MemberType.PARTICIPANT.toString()+".";

        if (clientID.startsWith(participantPrefix) == false) {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Same as getMembers but with no closed check, for internal use; it returns a new Vector,
     * possibly empty, never null.
     */
    private Collection<String> _getParticipants() {
        Vector<String> members = new Vector<>();
        synchronized(_members)
        {
            if (_members.isEmpty() == false) {
                String aMember;
                for (Enumeration<String> elements = _members.keys(); elements.hasMoreElements();) {
                    aMember = elements.nextElement();
                    if (_members.get(aMember).type == TibQinGroupConfigurer.MemberType.PARTICIPANT) {
                        members.addElement(aMember);
                    }
                }
            }
        }
        return members;
    }

    /**
     * Builds the consumer side, then the producer side, seeds membership from the server, and only
     * then raises the reconnect count and installs the recovery listener. Each failed attempt is
     * cleaned up and retried after a randomized delay. The dispatch thread starts only after an
     * attempt fully succeeds.
     */
    private void _createGroupConnection(String serverUrl)
            throws TibQinException
    {
        Exception ex = null;

        // No client ID here, so only the producer connection at 1069 holds the member's ID and
        // detects duplicate names.
        _consumerFact = new TibjmsUFOConnectionFactory(serverUrl, null, _sslParams);
        _consumerFact.setConnAttemptCount(1);
        // One connect and one reconnect attempt during setup, so failures surface quickly to the
        // retry loop below.
        _consumerFact.setReconnAttemptCount(1);

        int i;
        for (i = 0; i < _connectAttemptCount; i++)
        {
            QIN_LOGGER.fine("Attempting to connect to "+serverUrl+" ("+(i+1)+"|"+_connectAttemptCount+") as member \""+_memberName+"\".");
            try
            {
                _consumerConn = _consumerFact.createConnection(_userName, _password);
                // The URL actually reached; the producer connection and the admin query use it
                // instead of the whole list.
                String currServer = _consumerFact.getCurrentUrl();

                _consumerConn.setExceptionListener(new CreationExceptionListener(_consumerConn));
                _consumerConn.start();
                _consumerSess = _consumerConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                QIN_LOGGER.fine("Connected as member \""+_memberName+"\".");

                String topicName = _qinPrefix+"."+_groupName+"."+_memberName;
                Topic memberTopic = _consumerSess.createTopic(topicName);
                // This member's own topic, prefix.group.member, receives messages sent to it by
                // name.
                _consumer = _consumerSess.createConsumer(memberTopic, null, true);
                _consumer.setMessageListener(new DataMessageListener());
                QIN_LOGGER.fine("Created consumer for data messages @ "+topicName+" as member \""+_memberName+"\".");

                topicName = _qinPrefix + "."+_groupName;
                Topic groupTopic = _consumerSess.createTopic(topicName);
                _groupConsumer = _consumerSess.createConsumer(groupTopic, null, true);
                _groupConsumer.setMessageListener(new DataMessageListener());
                QIN_LOGGER.fine("Created consumer for group messages @ "+topicName+" as member \""+_memberName+"\".");

                Topic connMonitorTopic = _consumerSess.createTopic(_CONNECTION_MONITOR_TOPIC);
                // With prefix Q and group g, this selects monitor events whose client ID property
                // is LIKE 'Q.g.%', which covers both participants and observers.
                String selector = _CONNECTION_MONITOR_CLIENTID + " LIKE '" + _qinPrefix+"."+_groupName+".%" + "'";
                _monitorConsumer = _consumerSess.createConsumer(connMonitorTopic, selector);
                _monitorConsumer.setMessageListener(new MembershipMessageListener());
                QIN_LOGGER.fine("Created consumer for connection messages @ " + connMonitorTopic + "\n    using the selector "+selector+" as member \""+_memberName+"\".");

                _factory = new TibjmsConnectionFactory(currServer, _clientId, _sslParams);
                _connection = _factory.createConnection(_userName, _password);
                _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                _producer = _session.createProducer(null);
                _producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                QIN_LOGGER.fine("Created general session for member \""+_memberName+"\".");

                // get all the current members
                _members = _queryGroupConnections(currServer);
                // The dispatch thread has not started yet, so monitor events that arrive during
                // setup stay queued and are handled against this seeded table.
                _leader = _findLeader();

                _consumerFact.setReconnAttemptCount(_recoveryAttemptCount);
                if (_recoveryAttemptDelay != 0)
                {
                    _consumerFact.setReconnAttemptDelay(_recoveryAttemptDelay);
                }
                // Replaces the setup listener, so failures from now on take the full recovery
                // path.
                _consumerConn.setExceptionListener(new ConsumerConnectionExceptionListener());
                _dispatchTimer = new DispatchTimer();
                break;
            }
            catch (InvalidClientIDException clientIDEx)
            {
                // A duplicate name is not retried; the connection is closed and the error is
                // reported at once.
                close();
                throw new TibQinInvalidMemberException("Duplicate member: \""+_memberName+"\" in \""+_groupName+"\".", clientIDEx);
            }
            catch (TibjmsAdminException adminEx)
            {
                ex = adminEx;
            }
            catch (JMSException jex)
            {
                ex = jex;
            }

            // Closes any partly built connections and clears members before the next attempt.
            _cleanup();
            // sleep for a while, then retry
            if (_connectAttemptDelay > 0)
            {
                try
                {
                    Random random = new Random();
                    // Adds up to 100 ms of random jitter; with the default 500 ms, each retry
                    // sleeps between 500 and 599 ms.
                    Thread.sleep((long)_connectAttemptDelay+ (long)(random.nextDouble()*100));
                }
                catch (InterruptedException ie) {}
            }
        }
        // i reaches the count only when no attempt succeeded; ex holds the last failure, which
        // picks the exception type thrown.
        if (i == _connectAttemptCount)
        {
            close();
            if (ex instanceof JMSSecurityException)
            {
                throw new TibQinSecurityException("Invalid username or password for member \""+_memberName+"\".", ex);
            }
            else
            {
                throw new TibQinException("Connection to the server failed for member \""+_memberName+"\".", ex);
            }
        }
    }

    /**
     * Tries each comma-separated URL in turn and returns the connections of the first server that
     * reports the active state, as member name to MemberInfo, observers included. Non-active
     * servers are skipped. If no server is active, an empty table comes back. A connect failure is
     * thrown only for the last URL.
     */
    private Hashtable<String, MemberInfo> _queryGroupConnections(String serverUrl)
    throws TibjmsAdminException
    {
        Hashtable<String, MemberInfo> members = new Hashtable<>();

        String[] urls = serverUrl.split(",");

        QIN_LOGGER.fine("Querying server for group connections for group \""+_groupName+"\" as member \""+_memberName+"\".");

        int maxj = urls.length;

        for (int j = 0; j < maxj; j++)
        {
            String curUrl = urls[j];
            ConnectionInfo[] connsInfo = null;
            TibjmsAdmin admin = null;

            try
            {
                admin = new TibjmsAdmin(curUrl, _userName, _password, _sslParams);
            }
            catch (TibjmsAdminException ex)
            {
                QIN_LOGGER.finest("Unable to contact server at : "+curUrl);
                if (j == maxj - 1) {
                    throw (ex);
                }
            }

            if (admin != null)
            {
                try {
                    int serverState = -10;
                    try {
                        serverState = admin.getInfo().getState();
                    }
                    catch (Exception e) {
                    	QIN_LOGGER.fine("Expection thrown from standby " +
                    	        "server since the admin.getInfo().getState()" +
                    	        " has been depricated, trying new API");
                    	serverState = admin.getStateInfo().getState().get();
                    }

                    // 4 is the active server state
                    if (serverState == 4)
                    {
                        QIN_LOGGER.fine("Found active server at : "+curUrl);
                        connsInfo = admin.getConnections();
                    }
                    else
                    {
                        QIN_LOGGER.fine("Server at : "+curUrl+" is running, but is not active.");
                    }
                } finally {
                    // The admin session is closed on every path, including when reading its state
                    // or connections throws.
                    admin.close();
                }
            }

            if (connsInfo != null) {
                QIN_LOGGER.fine("Processing connections to look for members of \""+_groupName+"\" at "+curUrl+".");
                for (int i = 0; i < connsInfo.length; i++) {
                    String clientID = connsInfo[i].getClientID();
                    String memberName = _getMember(clientID);
                    TibQinGroupConfigurer.MemberType memberType = _isParticipant(clientID)? TibQinGroupConfigurer.MemberType.PARTICIPANT : TibQinGroupConfigurer.MemberType.OBSERVER;
                    if (memberName != null) {
                        long connId = connsInfo[i].getID();
                        members.put(memberName,new MemberInfo(connId,memberType));
                        QIN_LOGGER.fine("Found member \""+memberName+"\" for \""+_groupName+"\".");
                    }
                }
                // The first active server ends the search, even when none of its connections
                // belong to this group.
                return members;
            }
        }
        return members;
    }

    /**
     * Find the leader in the current group.
     * @return Leader string from current member
     */
    private String _findLeader()
    {
        // -1 stands for no candidate yet. For example, A(12, participant), B(5, participant) and
        // C(2, observer) give B; observers never win, and with no participants the result is null.
        long        minimumConnId = -1;
        String      leader = null;

        synchronized(_members)
        {
            if (_members.isEmpty())
            {
                return null;
            }

            QIN_LOGGER.fine("Finding leader for \""+_groupName+"\".");

            Set<String> keys = _members.keySet();
            Iterator<String> keyIter = keys.iterator();
            while (keyIter.hasNext())
            {
                String memberName = keyIter.next();
                MemberInfo memberInfo = _members.get(memberName);
                if (memberInfo.type == TibQinGroupConfigurer.MemberType.PARTICIPANT)
                {
                    // Strict comparison, so on equal connIds the first one seen in Hashtable
                    // iteration order is kept.
                    if (minimumConnId == -1 || (minimumConnId > memberInfo.connId))
                    {
                        minimumConnId = memberInfo.connId;
                        leader = memberName;
                    }
                }
            }

            QIN_LOGGER.fine("Found \""+leader+"\" for \""+_groupName+"\".");
            return leader;
        }
    }

    /**
     * Closes both connections, except the consumer connection while a recovery is running (that
     * thread closes it), unregisters from TibQinGroupConnectionFactory, nulls the session objects
     * and clears membership. Nothing happens if no consumer connection was ever created.
     * _consumerFact and _consumerConn keep their values.
     */
    private void _cleanup() {
        Connection connection = null;
        Connection consumerConn = null;

        QIN_LOGGER.fine("Cleaning up connection for \""+_memberName+"\" on \""+_groupName+"\".");

        synchronized(_lock)
        {
            connection = _connection;
            consumerConn = _consumerConn;
        }
        if (consumerConn != null) {
            try {
                boolean inRecovery = false;
                synchronized(_lock) {
                  if (_recovering) {
                      inRecovery = true;
                  }
                }
                if (!inRecovery) {
                    consumerConn.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (JMSException e) {
            }

            TibQinGroupConnectionFactory.unregister(_groupName, this);

            synchronized(_lock) {
                _factory = null;
                _connection = null;
                _session = null;
                _producer = null;
                _consumerSess = null;
                _consumer = null;
                _groupConsumer = null;
                _monitorConsumer = null;
            }
            synchronized(_members)
            {
                _members.clear();
                _leader = null;
            }
        }
    }

    private void _checkClosed()
            throws TibQinException
    {
        synchronized(_lock)
        {
            if (_closed)
            {
                throw new TibQinIllegalStateException("Group Connection is closed");
            }
        }
    }

    /**
     * Reads everything from _properties. URL and prefix fall back to defaults, numeric settings
     * apply only when positive, and a value that is not a number throws IllegalArgumentException.
     * The client ID and source field are derived here, so the member type, group and name must be
     * set first.
     */
    private void _loadTransportProperties(Properties props)
    {
        int num = 0;
        _serverUrls = _properties.getProperty(TibQin.SERVERURL_PROP);
        if (_serverUrls == null)
        {
            _serverUrls = _DEFAULT_BROKER;
        }
        _qinPrefix = _properties.getProperty(TibQin.PREFIX_PROP);
        if (_qinPrefix == null) {
            _qinPrefix = _PREFIX;
        }
        _clientId = _qinPrefix+"."+_groupName+"."+_memberType.toString()+"."+_memberName;
        _sourceField = _qinPrefix+"."+_SOURCE_MEMBER_FIELD;

        _userName = _properties.getProperty(TibQin.USER_NAME_PROP);
        _password = _properties.getProperty(TibQin.PASSWORD_PROP);

        try {
            String numStr = _properties.getProperty(TibQin.RECOVERY_TIMER_TIMEOUT_PROP);
            if (numStr != null) {
              num = Integer.parseInt(numStr);
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid recovery_timer_timeout",nfe);
        }
        if (num > 0) {
            _recoveryTimerTimeout = num;
        }

        num = 0;
        try {
            String numStr = _properties.getProperty(TibQin.RECOVERY_ATTEMPT_DELAY_PROP);
            if (numStr != null) {
                num = Integer.parseInt(numStr);
            }
        }
        catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid recovery_attempt_delay",nfe);
        }
        if (num > 0) {
            _recoveryAttemptDelay = num;
        }
        num = 0;
        try {
            String numStr = _properties.getProperty(TibQinx._RECOVERY_ATTEMPT_COUNT_PROP);
            if (numStr != null) {
                num = Integer.parseInt(numStr);
            }
        }
        catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid recovery_attempt_count",nfe);
        }
        if (num > 0) {
            _recoveryAttemptCount = num;
        }

        // Checked after both values are final. For example, a delay of 6000 with the default timer
        // of 5000 is rejected.
        if (_recoveryAttemptDelay > _recoveryTimerTimeout) {
            throw new IllegalArgumentException("recoveryAttemptDelay should be less than recoveryTimerTimeout");
        }

        num = 0;
        try
        {
            String numStr = _properties.getProperty(TibQinx._CONNECT_ATTEMPT_COUNT_PROP);
            if (numStr != null)
            {
                num = Integer.parseInt(numStr);
            }
        } catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("Invalid connection_attempt_count", nfe);
        }
        if (num > 0)
        {
            _connectAttemptCount = num;
        }

        num = 0;
        try
        {
            String numStr = _properties.getProperty(TibQinx._CONNECT_ATTEMPT_DELAY_PROP);
            if (numStr != null)
            {
                num = Integer.parseInt(numStr);
            }
        } catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("Invalid connection_attempt_delay", nfe);
        }
        if (num > 0)
        {
            _connectAttemptDelay = num;
        }
    }

    /**
     * Waits for the head event's deadline while holding _dispatchLock, then handles it outside the
     * lock so handlers and JMS threads can keep posting. Deadlines within 20 ms count as due.
     * After each timed wait it checks again that the same event is still first and due, because
     * _postEvent may have put an earlier one ahead.
     */
    private void _dispatchAsyncEvent() {
        GMSEvent event = null;
        synchronized(_dispatchLock)
        {
            while (true)
            {
                QIN_LOGGER.fine("Dispatching event for \""+_memberName+"\" in group \""+_groupName+"\".");
                synchronized(_lock)
                {
                    if (_closed)
                    {
                        QIN_LOGGER.fine("Connection closed, skipping dispatch for \""+_memberName+"\".");
                        return;
                    }
                }
                synchronized(_events)
                {
                    event = _events.peek();
                }
                if (event == null)
                {
                    try
                    {
                        QIN_LOGGER.fine("No event found for \""+_memberName+"\" in group \""+_groupName+"\" waiting on lock.");
                        // Released by _postEvent when an event becomes the head, and by close.
                        _dispatchLock.wait();
                        continue;
                    }
                    catch (InterruptedException e)
                    {
                        QIN_LOGGER.fine("Interrupted during wait, invalidating dispatch timer for \""+_memberName+"\" in group \""+_groupName+"\".");
                        DispatchTimer d = _dispatchTimer;
                        if (d != null) {
                            d.valid = false;
                        }
                        return;
                    }
                }
                QIN_LOGGER.fine("Found event for \""+_memberName+"\" in group \""+_groupName+"\".");
                long sleepTime = event.timeout - System.currentTimeMillis();
                if (sleepTime > 20)
                {
                    try
                    {
                        QIN_LOGGER.fine("Sleeping dispatch for \""+_memberName+"\" in group \""+_groupName+"\" for "+sleepTime+".");
                        // A new earlier head or close wakes this wait early; the re-check below
                        // then picks the right event.
                        _dispatchLock.wait(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        QIN_LOGGER.fine("Interrupted during timed wait, invalidating dispatch timer for \""+_memberName+"\" in group \""+_groupName+"\".");
                        DispatchTimer d = _dispatchTimer;
                        if (d != null) {
                            d.valid = false;
                        }
                        return;
                    }
                }
                synchronized(_events)
                {
                    if (_events.isEmpty())
                    {
                        QIN_LOGGER.fine("Event list is empty for \""+_memberName+"\" in group \""+_groupName+"\".");
                        // The queue may have been cleared by recovery or close during the wait;
                        // returning lets the run loop check the closed flag and call again.
                        return;
                    }
                    long leftTime = event.timeout - System.currentTimeMillis();
                    if (leftTime < 20 && event == _events.getFirst())
                    {
                        QIN_LOGGER.fine("Removing first event and processing for \""+_memberName+"\" in group \""+_groupName+"\".");
                        _events.removeFirst();
                        // Marks the event as in progress so close waits for it to finish before
                        // tearing down.
                        _inEventSubmit = event;
                        break;
                    }
                    else
                    {
                        QIN_LOGGER.fine("Ignoring event, time was too long or not first event, looping, for \""+_memberName+"\" in group \""+_groupName+"\".");
                        continue;
                    }
                }
            }
        }
        _handleEvent(event);
        synchronized(_dispatchLock) {
            QIN_LOGGER.fine("Notifying all threads on dispatch lock for \""+_memberName+"\" in group \""+_groupName+"\".");
            _inEventSubmit = null;
            // Wakes close if it is waiting for this event to end.
            _dispatchLock.notifyAll();
        }
    }

    /**
     * Makes the deadline absolute and inserts the event in order: on an empty list, at the tail,
     * at the head, or by binary search in between. For example, deadlines [100,200,300] and a new
     * 250 narrow to index 2, and 250 < 300 inserts it there, giving [100,200,250,300]. Only a new
     * head triggers notifyAll, since only that changes the dispatcher's wait time.
     */
    private void _postEvent(GMSEvent e)
    {
        if (e == null) {
            return;
        }
        // Takes _dispatchLock before _events, the same order the dispatcher uses.
        synchronized(_dispatchLock) {
        	boolean isFirstEvent = false;
            synchronized(_events)
            {
                e.timeout += System.currentTimeMillis();
                if (_events.isEmpty())
                {
                    QIN_LOGGER.fine("Adding event to empty list for \""+_memberName+"\" in group \""+_groupName+"\".");
                    _events.add(e);
                }
                else if (e.timeout >= _events.getLast().timeout) {
                    QIN_LOGGER.fine("Adding event to end of list for \""+_memberName+"\" in group \""+_groupName+"\".");
                    _events.addLast(e);
                }
                else if (e.timeout >= _events.getFirst().timeout) {
                    int beginIndex = 0;
                    int endIndex = _events.size() -1;
                    int middleIndex;
                    while (beginIndex < endIndex) {
                        middleIndex = (beginIndex + endIndex)/2;
                        if (e.timeout >= _events.get(middleIndex).timeout) {
                            beginIndex = middleIndex + 1;
                        }
                        else {
                            endIndex = middleIndex - 1;
                        }
                    }
                    if (e.timeout >= _events.get(beginIndex).timeout) {
                        QIN_LOGGER.fine("Adding event at index "+(beginIndex+1)+" for \""+_memberName+"\" in group \""+_groupName+"\".");
                        _events.add(beginIndex + 1, e);
                    }
                    else {
                        QIN_LOGGER.fine("Adding event at index "+beginIndex+" for \""+_memberName+"\" in group \""+_groupName+"\".");
                        _events.add(beginIndex, e);
                    }
                }
                else {
                    QIN_LOGGER.fine("Adding event to start of list for \""+_memberName+"\" in group \""+_groupName+"\".");
                    _events.addFirst(e);
                }
                if (_events.getFirst() == e) {
                    isFirstEvent = true;
                }
            }
            if (isFirstEvent) {
                QIN_LOGGER.fine("Notifying all threads on dispatch lock, of first event, for \""+_memberName+"\" in group \""+_groupName+"\".");
                _dispatchLock.notifyAll();
            }
            else {
                QIN_LOGGER.fine("Not the first event so skipping notify for \""+_memberName+"\" in group \""+_groupName+"\".");
            }
        }
    }

  /**
   * Routes each event to its handler on the dispatch thread; an event whose data is not the
   * expected record type is skipped with no log.
   */
  private void _handleEvent(GMSEvent event) {
    switch (event.type) {
        case _DATA_MSG:
          QIN_LOGGER.fine("Handling data message for \""+_memberName+"\" in group \""+_groupName+"\".");

          if (event.data instanceof DataRecord) {
            DataRecord msgData = (DataRecord)event.data;
            _handleDataMsg(msgData.source, msgData.message);
          }
          break;
        case _MEMBER_ADD:
          QIN_LOGGER.fine("Handling member add in group \""+_groupName+"\".");
          if (event.data instanceof MemberRecord) {
            MemberRecord mData = (MemberRecord)event.data;
            _handleMemberConnect(mData.name, mData.info);
          }
          break;
        case _MEMBER_DOWN:
          QIN_LOGGER.fine("Handling member down in group \""+_groupName+"\".");
          if (event.data instanceof MemberDownRecord) {
              MemberDownRecord mData = (MemberDownRecord)event.data;
              _handleDisconnectPhase1(mData);
          }
          break;
       case _CONNECTION_START:
          QIN_LOGGER.fine("Handling connection start for \""+_memberName+"\" in group \""+_groupName+"\".");
          _handleStart();
          break;
       case _SELF_DISCONNECT:
          QIN_LOGGER.fine("Handling self disconnect for "+_memberName+" in group "+_groupName+".");
          _handleSelfDisconnect();
          break;
       case _NEW_MEMBERS_ADD:
          QIN_LOGGER.fine("Handling new member for group \""+_groupName+"\".");
          _handleNewMembers();
          break;
       case _OTHER_DISCONNECT:
          QIN_LOGGER.finest("Handling disconnect in group \""+_groupName+"\".");
          if (event.data instanceof MemberDownRecord) {
            MemberDownRecord mData = (MemberDownRecord)event.data;
            _handleDisconnectPhase2(mData);
          }
          break;
       default:
          QIN_LOGGER.warning("Invalid event type"+event.type+" for \""+_memberName+"\" in group \""+_groupName+"\".");
          break;

      }
  }
  /**
   * False once close or an interrupt has cleared the timer's flag, or after close has nulled the
   * timer.
   */
  private boolean _dispatcherIsValid()
  {
      synchronized(_dispatchLock)
      {
          if (_dispatchTimer != null && _dispatchTimer.valid) {
              return true;
          }
          else {
              return false;
          }
      }
  }
  /**
   * Waits until no other recovery holds the flag, then claims it; interrupts are ignored and the
   * wait continues. Every exit from the recovery listener clears the flag and notifies.
   */
  private void _setRecovery()
  {
      synchronized(_lock)
      {
          while (_recovering)
          {
              try {
                  _lock.wait();
              }
              catch (InterruptedException e) {
              }
          }
          _recovering = true;
      }
  }
  // Internal support
/*package*/
    void initialize(TibQinGroupConfigurer cc)
            throws TibQinException
    {
        this._memberType = cc.getMemberType();
        this._groupName = cc.getGroupName();
        this._memberName = cc.getMemberName();
        this._properties = cc.getTransportProperties();
        if (cc instanceof TibQinEMSGroupConfigurer) {
            this._sslParams = ((TibQinEMSGroupConfigurer)cc).getSSLParameters();
        }

        _loadTransportProperties(_properties);
        _createGroupConnection(_serverUrls);
    }
    // TibQinGroupConnection


    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#getLeader()
     */
    @Override
    public String getLeader()
            throws TibQinException
    {
        // Reads the leader under the _members lock, where every update of it happens.
        _checkClosed();
        synchronized(_members)
        {
            return _leader;
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#getMembers()
     */
    @Override
    public Collection<String> getMembers()
            throws TibQinException
    {
        // Returns a new collection of participant names, which can include this member; observers
        // are left out.
        _checkClosed();
        Vector<String> members = new Vector<>();
        synchronized(_members)
        {
            if (_members.isEmpty() == false) {
                String aMember;
                for (Enumeration<String> elements = _members.keys(); elements.hasMoreElements();) {
                    aMember = elements.nextElement();
                    if (_members.get(aMember).type == TibQinGroupConfigurer.MemberType.PARTICIPANT) {
                        members.addElement(aMember);
                    }
                }
            }
        }
        return members;
    }


    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#isLeader()
     */
    @Override
    public boolean isLeader() throws TibQinException {
        _checkClosed();
        synchronized(_members)
        {
            // Holds only once this member's own name has been elected leader.
            if (_memberName == null || _leader == null)
            {
                return false;
            }
            return (_memberName.equals(_leader));
        }
    }
    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#registerListener(com.tibco.tibems.qin.TibQinGroupListener)
     */
    @Override
    public void registerListener(TibQinGroupListener listener)
            throws TibQinException
    {
        // The list allows duplicates, so registering the same listener twice delivers each
        // callback twice.
        _checkClosed();
        if (listener == null)
        {
            return;
        }
        QIN_LOGGER.fine("Registering listener for \""+_memberName+"\" in group \""+_groupName+"\".");
        synchronized(_listeners)
        {
            // Every listener gets data messages, and membership listeners are added to the second
            // list too.
            _listeners.add(listener);
        }
        if (listener instanceof TibQinGroupMembershipListener) {
            synchronized(_mlisteners)
            {
                _mlisteners.add((TibQinGroupMembershipListener)listener);
            }
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#sendMessage(java.lang.String, java.util.Map)
     */
    @Override
    public void sendMessage(String targetMember, Map<String, String> map)
            throws TibQinException
    {
        // Sends a map as a non-persistent MapMessage carrying this member's name in the source
        // property. A null target sends to the group topic, and any other value to
        // prefix.group.target; with prefix Q and group g, target bob gives Q.g.bob. A null or
        // empty map sends nothing.
        _checkClosed();
        if (map == null || map.isEmpty()) {
            QIN_LOGGER.fine("Skipping empty message send request to "+targetMember+" in group \""+_groupName+"\".");
            return;
        }
        TibjmsConnection connection = null;
        Session   session = null;
        MessageProducer producer = null;
        synchronized(_lock)
        {
            connection = (TibjmsConnection)_connection;
            session = _session;
            producer = _producer;
            if (connection == null)
            {
                // _cleanup nulls the producer objects, so sending after cleanup fails here instead
                // of with a NullPointerException below.
                throw new TibQinException("No connection to server for group \""+_groupName+"\".");
            }
        }
        try
        {
            MapMessage msg = session.createMapMessage();
            msg.setStringProperty(_sourceField, _memberName);
            Set<String> keys = map.keySet();
            Iterator<String> keyIter = keys.iterator();
            QIN_LOGGER.finest("Preparing map message to send to \""+targetMember+"\" in group \""+_groupName+"\".");
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                msg.setString(key, map.get(key));
                QIN_LOGGER.finest("  "+key+" = "+map.get(key));
            }
            String destName = null;
            if (targetMember == null) {
                destName = _qinPrefix+"."+_groupName;
            }
            else {
                destName = _qinPrefix+"."+_groupName+"."+targetMember;
            }
            QIN_LOGGER.fine("Creating topic "+destName+" for \""+_memberName+"\" to send with.");
            Topic targetTopic = session.createTopic(destName);
            QIN_LOGGER.fine("Sending message to \""+targetMember+"\" via "+destName+" for \""+_memberName+"\".");
            producer.send(targetTopic, msg);
        }
        catch (JMSException ex)
        {
            // The exception type tells the caller why the send failed: the connection was closed,
            // it is disconnected and may recover, or some other error.
            synchronized (_lock)
            {
                if (_closed)
                {
                    throw new TibQinIllegalStateException("Group Connection for "+_memberName+" is closed", ex);
                }
                else
                {
                    if (connection.isDisconnected())
                    {
                        throw new TibQinRecoveryException("Connection to the server "+ _memberName +" has failed", ex);
                    } else {
                        throw new TibQinException("Connection to the server "+_memberName+" has failed", ex);
                    }
                }
            }
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#start()
     */
    @Override
    public void start() throws TibQinException
    {
        // Clears _stopped on every call, but queues the _CONNECTION_START replay only on the
        // first; a later start after stop gives no new replay.
        _checkClosed();
        synchronized(_lock)
        {
            _stopped = false;
            if (_started)
            {
                 return;
            }
            else
            {
                 _started = true;
            }
        }
        _postEvent(new GMSEvent(_CONNECTION_START));
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#stop()
     */
    @Override
    public void stop() throws TibQinException
    {
        // Suppresses data delivery and listener callbacks. Queued membership events are still
        // handled and keep the table current.
        _checkClosed();
        synchronized(_lock)
        {
            if (_stopped) {
                return;
            }
            _stopped = true;
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#unregisterListener(com.tibco.tibems.qin.TibQinGroupListener)
     */
    @Override
    public void unregisterListener(TibQinGroupListener listener)
            throws TibQinException
    {
        // LinkedList.remove drops only the first matching entry, so a listener registered twice
        // still has one registration left.
        _checkClosed();
        if (listener == null) {
            return;
        }
        QIN_LOGGER.fine("Unregistering listener for \""+_memberName+"\" in group \""+_groupName+"\".");
        synchronized(_listeners)
        {
            _listeners.remove(listener);
        }
        if (listener instanceof TibQinGroupMembershipListener) {
            synchronized(_mlisteners)
            {
                _mlisteners.remove(listener);
            }
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#close()
     */
    @Override
    public void close() {
        // Invalidates the dispatcher first so in-flight callback loops stop, then waits for any
        // event in progress, marks closed, cleans up and empties the queues and listener lists. A
        // second call returns early.
        DispatchTimer d = null;
        QIN_LOGGER.fine("Closing connection for \""+_memberName+"\".");
        synchronized(_dispatchLock)
        {
            d = _dispatchTimer;
            if (d != null) {
                d.valid = false;
            }

            synchronized(_lock)
            {
              if (_closed) {
                  return;
              }
            }

            while (_inEventSubmit != null)
            {
                // A close from inside a listener callback runs on the dispatch thread, and waiting
                // there would block forever on itself.
                if (Thread.currentThread() == _dispatchTimer._t)
                {
                    QIN_LOGGER.fine("Closing connection from group listener's callback, not waiting for it to finish.");
                    break;
                }
                try {
                    QIN_LOGGER.fine("Waiting on dispatch lock to finish before closing \""+_memberName+"\" in group \""+_groupName+"\".");
                    _dispatchLock.wait();
                }
                catch (InterruptedException e) {}
            }
        }
        synchronized(_lock)
        {
            if (_closed)
            {
              return;
            }
            // The closed flag is set before _cleanup, so a concurrent recovery sees it and closes
            // its own connections.
            _closed = true;
        }
        _cleanup();
        synchronized(_dispatchLock) {
            QIN_LOGGER.fine("Notifying all threads on dispatch lock during close for \""+_memberName+"\" in group \""+_groupName+"\".");
            // Wakes a dispatcher waiting for events so it sees _closed and exits its loop.
            _dispatchLock.notifyAll();
            _dispatchTimer = null;
        }
        synchronized(_events) {
            _events.clear();
        }
        synchronized(_listeners) {
            _listeners.clear();
        }
        synchronized(_mlisteners) {
            _mlisteners.clear();
        }
    }

    /**
     * @see com.tibco.tibems.qin.TibQinGroupConnection#getMemberName()
     */
    @Override
    public String getMemberName()
    {
        return _memberName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reads fields without locking and returns an empty string if anything throws, so it can
        // be logged at any lifecycle stage.
        String s = "";
        try
        {
            s += "GroupConnection";
            s += "[Group=" + _groupName + " ";
            s += "Member=" + _memberName + " ";
            if (!_closed && _consumerFact != null) {
                s += "Connected=" + _consumerFact.getCurrentUrl() + " ";
            }
            else {
                s += "Closed ";
            }
            s += "URL=" + _serverUrls+"]";
        }
        catch (Exception e) {
            s = "";
        }
        return s;
    }
}
