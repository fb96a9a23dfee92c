/*
 * Exercises single TibQinGroupConnection behaviours against an EmsServer: addressed and broadcast
 * messages, start and stop gating delivery, close leaving the group and disabling the connection,
 * refusal of a duplicate name, and cleanup after a failed setup. It also covers a listener closing
 * its own connection, retry timing with no server, and rejection of bad configuration. Members
 * come from QinTestSupport's connect and join, so the support class closes them and stops the
 * servers after each test.
 */
package com.tibco.tibems.qin;

import static com.tibco.tibems.qin.TibQinGroupConfigurer.MemberType.OBSERVER;
import static com.tibco.tibems.qin.TibQinGroupConfigurer.MemberType.PARTICIPANT;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.transport.tcp.TcpTransportServer;
import org.junit.jupiter.api.Test;

class TibQinGroupConnectionTest extends QinTestSupport
{
    @Test
    void messagesReachTheMemberNamedOrAllOthers() throws Exception
    {
        String url = startServer();
        Recorder first = join("team", "first", PARTICIPANT, url);
        Recorder second = join("team", "second", PARTICIPANT, url);
        Recorder third = join("team", "third", PARTICIPANT, url);
        // Waiting for "up:third" at both earlier members ensures that every member knows every
        // other before anything is sent.
        first.await("up:third");
        second.await("up:third");
        TibQinGroupConnection sender = member("third");

        // The second message, to "first" with empty fields, is not delivered: first's next message
        // after {to=first} is the broadcast.
        sender.sendMessage("first", Map.of("to", "first"));
        sender.sendMessage("first", Collections.emptyMap());
        // A null target reaches the other members, and third's silence at the end shows it does
        // not reach the sender.
        sender.sendMessage(null, Map.of("to", "all"));

        assertEquals("msg:third:{to=first}", first.nextMessage());
        assertEquals("msg:third:{to=all}", first.nextMessage());
        assertEquals("msg:third:{to=all}", second.nextMessage());
        // A message addressed to the sender itself is not heard, which the final check confirms.
        sender.sendMessage("third", Map.of("to", "self"));
        sender.sendMessage("second", Map.of("to", "second"));
        assertEquals("msg:third:{to=second}", second.nextMessage());
        // hearsMessageWithin skips membership events, so only a message heard within 300 ms would
        // fail this check.
        assertFalse(third.hearsMessageWithin(300));
    }

    @Test
    void noMessagesReachAStoppedMember() throws Exception
    {
        String url = startServer();
        join("team", "first", PARTICIPANT, url);
        // This member is connected but not started, and its recorder is registered by hand, so
        // delivery before start can be observed.
        TibQinGroupConnection second = connect("team", "second", PARTICIPANT, properties(url));
        Recorder heard = new Recorder();
        second.registerListener(heard);
        TibQinGroupConnection first = member("first");

        first.sendMessage("second", Map.of("when", "before start"));
        // The message sent before start is not held for later: after start, the next message heard
        // is "started".
        assertFalse(heard.hearsMessageWithin(300));
        second.start();
        first.sendMessage("second", Map.of("when", "started"));
        assertEquals("msg:first:{when=started}", heard.nextMessage());
        second.stop();
        first.sendMessage("second", Map.of("when", "stopped"));
        // Messages sent while the member is stopped are dropped rather than queued, because after
        // the restart the next message is "restarted".
        assertFalse(heard.hearsMessageWithin(300));
        second.start();
        first.sendMessage("second", Map.of("when", "restarted"));
        assertEquals("msg:first:{when=restarted}", heard.nextMessage());
    }

    @Test
    void closeLeavesTheGroup() throws Exception
    {
        String url = startServer();
        Recorder first = join("team", "first", PARTICIPANT, url);
        join("team", "second", PARTICIPANT, url);
        TibQinGroupConnection second = member("second");
        // The factory's registry lists the open connection and no longer does once it is closed.
        assertTrue(TibQinGroupConnectionFactory.getAllConnections().contains(second));

        second.close();

        // A close is reported to the others as down, not failed.
        first.await("down:second");
        assertFalse(TibQinGroupConnectionFactory.getAllConnections().contains(second));
        // Every operation on a closed connection is expected to throw TibQinIllegalStateException.
        assertThrows(TibQinIllegalStateException.class, second::getMembers);
        assertThrows(TibQinIllegalStateException.class, second::getLeader);
        assertThrows(TibQinIllegalStateException.class, second::start);
        assertThrows(TibQinIllegalStateException.class, () -> second.sendMessage(null, Map.of("k", "v")));
        assertThrows(TibQinIllegalStateException.class, () -> second.registerListener(new Recorder()));
    }

    @Test
    void aSecondParticipantOfTheSameNameIsRefused() throws Exception
    {
        String url = startServer();
        join("team", "first", PARTICIPANT, url);

        // A second participant with the same name in the same group is refused at creation, and
        // the refused attempt adds nothing to the registry.
        assertThrows(TibQinInvalidMemberException.class, () -> connect("team", "first", PARTICIPANT, properties(url)));
        assertEquals(1, TibQinGroupConnectionFactory.getAllConnections().size());
    }

    @Test
    void aMemberThatFailsToSetUpLeavesNoConnectionOpen() throws Exception
    {
        String url = startServer();
        // the member's third consumer is refused, before its producer connection is made
        connector(0).setMaximumConsumersAllowedPerConnection(2);

        assertThrows(TibQinException.class, () -> connect("team", "first", PARTICIPANT, properties(url)));

        // Polls until the broker reports no client connections, which shows that the connections
        // opened before the failure were closed.
        waitUntil(() -> connector(0).getConnections().isEmpty());
    }

    @Test
    void anAttemptThatFailsAfterConnectingIsClosedBeforeTheNext() throws Exception
    {
        String url = startServer();
        TcpTransportServer listener = (TcpTransportServer)connector(0).getServer();
        // Caps the TCP listener at three open connections, so the held connection plus the
        // member's leave no room for the first attempt's group query.
        listener.setMaximumConnections(3);
        // with this one held, the first attempt's group query is the server's fourth connection and is refused
        javax.jms.Connection held = new TibjmsConnectionFactory(url, null, null).createConnection();
        // The background thread frees a slot only after the listener has refused a connection. The
        // first attempt therefore fails, and a later one, 1000 ms on by connect_attempt_delay, has
        // room.
        new Thread(() -> {
            try
            {
                waitUntil(() -> listener.getMaxConnectionExceededCount() > 0);
                held.close();
            }
            catch (Exception e) { }
        }).start();
        Properties properties = properties(url);
        properties.setProperty("connect_attempt_delay", "1000");

        TibQinGroupConnection first = connect("team", "first", PARTICIPANT, properties);

        // The successful attempt sees itself alone in the group, and it fits under the
        // three-connection cap only if the failed attempt's connections were released.
        assertEquals(Collections.singletonList("first"), new ArrayList<String>(first.getMembers()));
    }

    @Test
    void aListenerMayCloseItsOwnConnection() throws Exception
    {
        String url = startServer();
        Recorder first = join("team", "first", PARTICIPANT, url);
        // not kept for closing after the test: close() waits for a callback in progress
        TibQinGroupConnection second = TibQinGroupConnectionFactory.createGroupConnection(
            new TibQinEMSGroupConfigurer("team", "second", PARTICIPANT, properties(url)));
        CountDownLatch closed = new CountDownLatch(1);
        // The listener closes its own member from inside onMemberUp. The latch shows that close
        // returned there instead of waiting on the callback it runs in.
        second.registerListener(new Recorder()
        {
            @Override
            public void onMemberUp(String member)
            {
                second.close();
                closed.countDown();
            }
        });

        second.start();

        assertTrue(closed.await(15, TimeUnit.SECONDS));
        first.await("down:second");
    }

    @Test
    void noServerFailsAfterTheConnectAttempts() throws Exception
    {
        // freePort yields a port with nothing listening, so every connect attempt fails.
        Properties properties = properties("tcp://localhost:" + freePort());
        properties.setProperty("connect_attempt_count", "3");
        properties.setProperty("connect_attempt_delay", "300");
        long start = System.currentTimeMillis();

        TibQinException failure = assertThrows(TibQinException.class,
            () -> connect("team", "first", PARTICIPANT, properties));

        assertFalse(failure instanceof TibQinInvalidMemberException);
        // The test expects at least 900 ms, the attempt count times the delay, before a plain
        // TibQinException rather than the invalid-member one.
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    void badConfigurationIsRefused() throws Exception
    {
        Properties good = properties("tcp://localhost:" + freePort());
        // A null group, member name, type or properties is each refused by the configurer's
        // constructor.
        assertThrows(IllegalArgumentException.class, () -> new TibQinEMSGroupConfigurer(null, "m", PARTICIPANT, good));
        assertThrows(IllegalArgumentException.class, () -> new TibQinEMSGroupConfigurer("g", null, PARTICIPANT, good));
        assertThrows(IllegalArgumentException.class, () -> new TibQinEMSGroupConfigurer("g", "m", null, good));
        assertThrows(IllegalArgumentException.class, () -> new TibQinEMSGroupConfigurer("g", "m", OBSERVER, null));
        Properties prefix = properties("tcp://localhost:1");
        // A prefix this long is refused when the configurer is constructed.
        prefix.setProperty(TibQin.PREFIX_PROP, "SEVENTEEN.LETTERS");
        assertThrows(IllegalArgumentException.class, () -> new TibQinEMSGroupConfigurer("g", "m", PARTICIPANT, prefix));

        // A non-numeric value for any of these timing or count properties is refused at connect,
        // and the property name becomes the assertion message.
        for (String name : new String[] { "recovery_timer_timeout", "recovery_attempt_delay", "recovery_attempt_count",
                                          "connect_attempt_count", "connect_attempt_delay" })
        {
            Properties bad = properties("tcp://localhost:1");
            bad.setProperty(name, "soon");
            assertThrows(IllegalArgumentException.class, () -> connect("g", "m", PARTICIPANT, bad), name);
        }
        Properties slow = properties("tcp://localhost:1");
        slow.setProperty(TibQin.RECOVERY_ATTEMPT_DELAY_PROP, "600");
        // A 600 ms attempt delay is refused when the recovery timer that properties() sets is 500
        // ms.
        assertThrows(IllegalArgumentException.class, () -> connect("g", "m", PARTICIPANT, slow));
    }
}
