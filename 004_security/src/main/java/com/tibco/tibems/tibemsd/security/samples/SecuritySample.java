/*
 * Builds a fixed list of four actions and asks a TopicOwnerAuthorizer about each of them for two
 * identities. It prints one line per answer: granted or denied, the timeout in seconds, and the
 * destination and action types only when the result carries them.
 */
package com.tibco.tibems.tibemsd.security.samples;

import com.tibco.tibems.tibemsd.security.Action;
import com.tibco.tibems.tibemsd.security.AuthorizationResult;
import com.tibco.tibems.tibemsd.security.Authorizer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Plays the EMS server's part: asks the sample Authorizer about a few
 * actions of a few identities and prints each result.
 */
public class SecuritySample
{
    private static Action action(Action.Type type, String destination)
    {
        // The anonymous Action captures the two parameters, which are effectively final, and
        // answers with them on every call.
        return new Action() {
            public Type getType() { return type; }
            public String getDestination() { return destination; }
        };
    }

    public static void main(String[] args)
    {
        Authorizer authorizer = new TopicOwnerAuthorizer();
        Action[] actions = {
            action(Action.Type.TOPIC_PUBLISH, "users.alice.status"),
            action(Action.Type.TOPIC_SUBSCRIBE, "news.sports"),
            action(Action.Type.TOPIC_PUBLISH, "news.sports"),
            action(Action.Type.QUEUE_SEND, "orders"),
        };
        // Two identities times four actions give eight printed lines; bob is also asked about
        // users.alice.status, which lies outside his own users.bob.> prefix.
        for (String identity : new String[] { "alice", "bob" })
        {
            for (Action action : actions)
            {
                AuthorizationResult result = authorizer.isAllowed(identity, action);
                System.out.println(identity + " " + action.getType() + " " + action.getDestination() + ": "
                    + (result.isAllowed() ? "granted" : "denied")
                    + " for " + result.getTimeout(TimeUnit.SECONDS) + "s"
                    + (result.getDestination() != null ? " on " + result.getDestination() : "")
                    + (result.getTypes() != null ? " " + Arrays.toString(result.getTypes()) : ""));
            }
        }
    }
}
