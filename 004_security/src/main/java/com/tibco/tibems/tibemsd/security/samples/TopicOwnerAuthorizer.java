package com.tibco.tibems.tibemsd.security.samples;

import com.tibco.tibems.tibemsd.security.Action;
import com.tibco.tibems.tibemsd.security.AuthorizationResult;
import com.tibco.tibems.tibemsd.security.Authorizer;
import com.tibco.tibems.tibemsd.security.Util;

import java.util.concurrent.TimeUnit;

/**
 * A sample Authorizer: every user may publish and subscribe under its own
 * topics, "users.IDENTITY.>", and subscribe to "news.>"; everything else is
 * denied. Grants are cached by the server for an hour, denials are final.
 */
public class TopicOwnerAuthorizer implements Authorizer
{
    @Override
    public AuthorizationResult isAllowed(String identity, Action action)
    {
        String own = "users." + identity + ".>";
        boolean topic = action.getType() == Action.Type.TOPIC_PUBLISH || action.getType() == Action.Type.TOPIC_SUBSCRIBE;
        if (topic && Util.isDestinationContainedBy(action.getDestination(), own))
            return new AuthorizationResult(true, 1, TimeUnit.HOURS, own,
                                           Action.Type.TOPIC_PUBLISH, Action.Type.TOPIC_SUBSCRIBE);
        if (action.getType() == Action.Type.TOPIC_SUBSCRIBE && Util.isDestinationContainedBy(action.getDestination(), "news.>"))
            return new AuthorizationResult(true, 1, TimeUnit.HOURS, "news.>", Action.Type.TOPIC_SUBSCRIBE);
        return AuthorizationResult.denyNow();
    }
}
