/*
 * Checks how members see one another through getMembers, getLeader, isLeader and the Recorder's
 * events. Participants are listed and the first to join leads, observers watch without being
 * listed, and groups stay apart. Leadership passes on after a close, and a cut connection is
 * reported as failed. Members also connect and recover across a list of server URLs.
 */
package com.tibco.tibems.qin;

import static com.tibco.tibems.qin.TibQinGroupConfigurer.MemberType.OBSERVER;
import static com.tibco.tibems.qin.TibQinGroupConfigurer.MemberType.PARTICIPANT;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TibQinMembershipTest extends QinTestSupport
{
    /**
     * Copies the members into a set so comparisons ignore order.
     */
    private static Set<String> members(TibQinGroupConnection connection) throws TibQinException
    {
        return new HashSet<String>(connection.getMembers());
    }

    @Test
    void membersSeeEachOtherAndAgreeOnTheOldestAsLeader() throws Exception
    {
        String url = startServer();
        Recorder first = join("team", "first", PARTICIPANT, url);
        join("team", "second", PARTICIPANT, url);
        join("team", "watcher", OBSERVER, url);
        join("other", "stranger", PARTICIPANT, url);
        first.await("up:second");

        for (String name : new String[] { "first", "second", "watcher" })
        {
            TibQinGroupConnection member = member(name);
            assertEquals(name, member.getMemberName());
            // Neither the observer "watcher" nor the other group's "stranger" appears in any
            // member's view.
            assertEquals(Set.of("first", "second"), members(member));
            assertEquals("first", member.getLeader());
            assertEquals(name.equals("first"), member.isLeader());
        }
    }

    @Test
    void listenersHearJoinsLeavesFailuresAndNewLeaders() throws Exception
    {
        String url = startServer();
        join("team", "first", PARTICIPANT, url);
        join("team", "second", PARTICIPANT, url);
        Recorder watcher = join("team", "watcher", OBSERVER, url);
        // start() reports the current members and leader
        watcher.await("up:first");
        watcher.await("leader:first");

        join("team", "third", PARTICIPANT, url);
        watcher.await("up:third");
        member("first").close();
        watcher.await("down:first");
        watcher.await("leader:second");
        // Drops the broker connection whose ID matches this name for the participant "third".
        cutOff(0, "EMSGMS.team.PARTICIPANT.third");
        // A dropped connection is reported as failed, whereas the close above gave down.
        watcher.await("failed:third");
        assertEquals(Set.of("second"), members(member("watcher")));
    }

    @Test
    void joinsThroughAFaultTolerantPairWhoseFirstServerIsDown() throws Exception
    {
        // The comma joins a port with nothing listening and a live server, and the join still
        // succeeds.
        String pair = "tcp://localhost:" + freePort() + "," + startServer();
        join("team", "first", PARTICIPANT, pair);

        assertEquals(Set.of("first"), members(member("first")));
        assertTrue(member("first").isLeader());
    }

    @Test
    void membersRecoverOntoTheNextServer() throws Exception
    {
        // The "+" joins two live servers; after the first one stops, both members must come back
        // and agree.
        String urls = startServer() + "+" + startServer();
        join("team", "first", PARTICIPANT, urls);
        join("team", "second", PARTICIPANT, urls);

        stopServer(0);

        // Exceptions thrown while members recover count as not ready yet rather than failing the
        // wait.
        waitUntil(() -> {
            try
            {
                String leader = member("first").getLeader();
                return members(member("first")).size() == 2 && members(member("second")).size() == 2
                    && leader != null && leader.equals(member("second").getLeader());
            }
            catch (TibQinException e)
            {
                return false;
            }
        });
    }
}
