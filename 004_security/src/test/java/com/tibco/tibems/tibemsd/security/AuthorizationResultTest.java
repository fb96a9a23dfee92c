/*
 * Checks AuthorizationResult's ready-made results, how it converts and caps timeouts, the action
 * types it keeps for a destination, and which destinations its pattern covers.
 */
package com.tibco.tibems.tibemsd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AuthorizationResultTest
{
    @Test
    void nowResultsAreFinalAndGlobal()
    {
        assertTrue(AuthorizationResult.grantNow().isAllowed());
        assertFalse(AuthorizationResult.denyNow().isAllowed());
        // Now-results report a zero timeout and name neither a destination nor action types.
        assertEquals(0, AuthorizationResult.grantNow().getTimeout(TimeUnit.SECONDS));
        assertNull(AuthorizationResult.denyNow().getDestination());
        assertNull(AuthorizationResult.grantNow().getTypes());
    }

    @Test
    void maxResultsLastTheMaximumTimeout()
    {
        // The cap is one day: 24 hours, which is 86400000 ms and 86400 s in the max results below.
        assertEquals(24, AuthorizationResult.getMaxTimeout(TimeUnit.HOURS));
        AuthorizationResult grant = AuthorizationResult.grantMax("orders.>");
        assertTrue(grant.isAllowed());
        assertEquals("orders.>", grant.getDestination());
        assertEquals(86400000L, grant.getTimeout(TimeUnit.MILLISECONDS));
        AuthorizationResult deny = AuthorizationResult.denyMax(null);
        assertFalse(deny.isAllowed());
        assertEquals(86400L, deny.getTimeout(TimeUnit.SECONDS));
    }

    @Test
    void timeoutsAreConvertedAndCapped()
    {
        assertEquals(90000L, new AuthorizationResult(true, 90, TimeUnit.SECONDS).getTimeout(TimeUnit.MILLISECONDS));
        assertEquals(2L, new AuthorizationResult(true, 120, TimeUnit.MINUTES).getTimeout(TimeUnit.HOURS));
        // Three days, 72 hours, exceed the 24-hour cap, so 24 comes back, for a denial as for a
        // grant.
        assertEquals(24L, new AuthorizationResult(false, 3, TimeUnit.DAYS).getTimeout(TimeUnit.HOURS));
    }

    @Test
    void destinationScopedResultsKeepTheirActionTypes()
    {
        AuthorizationResult fromArray = new AuthorizationResult(true, 1, TimeUnit.MINUTES, "orders.*",
            Action.Type.QUEUE_SEND, Action.Type.QUEUE_RECEIVE);
        AuthorizationResult fromSet = new AuthorizationResult(true, 1, TimeUnit.MINUTES, "orders.*",
            EnumSet.of(Action.Type.TOPIC_PUBLISH));

        assertArrayEquals(new Action.Type[] { Action.Type.QUEUE_SEND, Action.Type.QUEUE_RECEIVE }, fromArray.getTypes());
        assertArrayEquals(new Action.Type[] { Action.Type.TOPIC_PUBLISH }, fromSet.getTypes());
        // getTypes() returns an array whose change does not reach the result, as the next
        // assertion checks.
        fromArray.getTypes()[0] = Action.Type.TOPIC_DURABLE;
        assertEquals(Action.Type.QUEUE_SEND, fromArray.getTypes()[0]);
        // Without action types the result reports null, not an empty array.
        assertNull(new AuthorizationResult(false, "orders.new").getTypes());
    }

    @Test
    void appliesToTheDestinationsItsPatternContains()
    {
        AuthorizationResult result = new AuthorizationResult(true, "orders.*");
        assertTrue(result.appliesTo("orders.new"));
        // '*' covers exactly one segment, so a deeper name or another first segment is outside it;
        // null is never covered.
        assertFalse(result.appliesTo("orders.new.today"));
        assertFalse(result.appliesTo("invoices.new"));
        assertFalse(result.appliesTo(null));
        // A result without a destination applies to any destination.
        assertTrue(AuthorizationResult.grantNow().appliesTo("orders.new"));
    }
}
