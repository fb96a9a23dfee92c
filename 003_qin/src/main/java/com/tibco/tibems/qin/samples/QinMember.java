/*
 * Joins a named group as a participating member over an EMS server and prints every membership
 * event and message that the group connection reports. Every three seconds it also prints the
 * current members and leader and sends a one-field hello message.
 */
package com.tibco.tibems.qin.samples;

import com.tibco.tibems.qin.TibQin;
import com.tibco.tibems.qin.TibQinEMSGroupConfigurer;
import com.tibco.tibems.qin.TibQinGroupConfigurer;
import com.tibco.tibems.qin.TibQinGroupConnection;
import com.tibco.tibems.qin.TibQinGroupConnectionFactory;
import com.tibco.tibems.qin.TibQinGroupMembershipListener;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * A group member: joins the group, prints the membership events, the leader
 * and the other members' messages, and says hello to the group every few
 * seconds until it is stopped.
 *
 *   QinMember group member [serverUrl]   (default tcp://localhost:7222)
 */
public class QinMember
{
    public static void main(String[] args) throws Exception
    {
        // Both the group name and the member name are required; only the server URL is optional.
        if (args.length < 2)
        {
            System.out.println("usage: QinMember group member [serverUrl]");
            return;
        }
        Properties properties = new Properties();
        properties.setProperty(TibQin.SERVERURL_PROP, (args.length > 2) ? args[2] : "tcp://localhost:7222");

        // The group name and member name go in as the configurer's first two arguments, and the
        // properties carry only the server URL.
        TibQinGroupConnection connection = TibQinGroupConnectionFactory.createGroupConnection(
            new TibQinEMSGroupConfigurer(args[0], args[1], TibQinGroupConfigurer.MemberType.PARTICIPANT, properties));
        connection.registerListener(new TibQinGroupMembershipListener() {
            public void onMessage(String member, Map<String, String> fields) { System.out.println(member + " says " + fields); }
            public void onMemberUp(String member) { System.out.println(member + " joined"); }
            public void onMemberDown(String member) { System.out.println(member + " left"); }
            public void onMemberFailed(String member) { System.out.println(member + " failed"); }
            public void onNewLeader(String leader) { System.out.println(leader + " leads"); }
        });
        // The hook closes the group connection when the JVM shuts down, for example on Ctrl-C,
        // since the loop below never returns.
        Runtime.getRuntime().addShutdownHook(new Thread(connection::close));
        connection.start();

        for (int i = 1; ; i++)
        {
            Thread.sleep(3000);
            System.out.println("Members " + connection.getMembers() + ", leader " + connection.getLeader());
            // Each round sends one field, so member m1's third message prints as {hello=m1 #3}.
            connection.sendMessage(null, Collections.singletonMap("hello", args[1] + " #" + i));
        }
    }
}
