package com.tibco.tibems.tibemsd.security;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The result of a successful authorization call.
 * Notes:
 *   Instances are not modified after construction.
 *   There are utility methods that deal with time conversions.
 *   If a timeout is not supplied, the value is always time 0 meaning a decision is final.
 */

public class AuthorizationResult
{
    private boolean allowed;
    // Internally the timeouts are tracked in MILLISECONDS.
    private long timeout;
    // The destination to which these rights apply.  A null value means these rights apply to all destinations.
    private String destination = null;
    // The rights conferred, or null if none were specified.
    private Action.Type[] types = null;

    // Internally the timeouts are tracked in MILLISECONDS
    private static final TimeUnit baseUnit = TimeUnit.MILLISECONDS;
    private static final Action.Type[] actionSetArray = new Action.Type[0];
    /**
     * 86400 seconds is one day, so the cap is 86,400,000 milliseconds.
     */
    private static final long MAX_TIMEOUT_BASEUNIT = baseUnit.convert(86400, TimeUnit.SECONDS);
    /**
     * These must stay below baseUnit and MAX_TIMEOUT_BASEUNIT: static fields initialize in textual
     * order, and the constructor reads both of them.
     */
    private static final AuthorizationResult DENY_NOW = new AuthorizationResult(false, 0, baseUnit, null);
    private static final AuthorizationResult GRANT_NOW = new AuthorizationResult(true, 0, baseUnit, null);

    static public AuthorizationResult denyNow()
    {
        return DENY_NOW;
    }

    static public long getMaxTimeout(TimeUnit unit)
    {
        return unit.convert(MAX_TIMEOUT_BASEUNIT, baseUnit);
    }

    static public AuthorizationResult denyMax(String destination)
    {
        // Stored as the one-day cap, not as Long.MAX_VALUE.
        return new AuthorizationResult(false, Long.MAX_VALUE, baseUnit, destination);
    }

    static public AuthorizationResult grantNow()
    {
        return GRANT_NOW;
    }

    /**
     * Returns a grant result whose expiration is getMaxTimeout(MILLISECONDS) starting from now.
     * @return a grant result with the maximum timeout.
     */
    static public AuthorizationResult grantMax(String destination)
    {
        return new AuthorizationResult(true, Long.MAX_VALUE, baseUnit, destination);
    }

    /**
     * @param allowed - true if allowed, false if denied.
     * @param duration - 0 or less means the decision is final.  This value is capped at getMaxTimeout(baseUnit).
     * @param unit - unit of time for the timeout parameter.
     * @param destination - the destination to which these rights apply.  If null then the rights are global.
     * @param types - List of access rights applied to the specified destinations.
     */
    public AuthorizationResult(boolean allowed, long duration, TimeUnit unit, String destination, Action.Type... types)
    {
        this.allowed = allowed;
        // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing, so the
        // Long.MAX_VALUE passed by grantMax and denyMax lands exactly on the cap below. Negative
        // durations are not raised and stay final.
        this.timeout = baseUnit.convert(duration, unit);
        if (this.timeout > MAX_TIMEOUT_BASEUNIT) {
            this.timeout = MAX_TIMEOUT_BASEUNIT;
        }
        this.destination = destination;
        if (types != null) {
            // The array is cloned so later changes by the caller cannot alter this result.
            this.types = types.clone();
        }
        else {
            this.types = null;
        }
    }

    /**
     *
     * @param allowed - true if allowed, false if denied.
     * @param duration - 0 or less means the decision is final.  This value is capped at getMaxTimeout(baseUnit).
     * @param unit - unit of time for the timeout parameter.
     * @param destination - the destination to which these rights apply.  If null then the rights are global.
     * @param types - List of access rights applied to the specified destinations.
     */
    public AuthorizationResult(boolean allowed, long duration, TimeUnit unit, String destination, Set<Action.Type> types)
    {
        // A null Set throws NullPointerException here. The zero-length array only fixes the
        // element type; toArray returns a new array sized to the set.
        this(allowed, duration, unit, destination, types.toArray(actionSetArray));
    }

    /**
     *
     * @param allowed - true if allowed, false if denied.
     * @param unit - unit of time for the timeout parameter.
     * @param destination - the destination to which these rights apply.  If null then the rights are global.
     * @param duration - 0 or less means the decision is final.  This value is capped at getMaxTimeout(baseUnit).
     */
    public AuthorizationResult(boolean allowed, long duration, TimeUnit unit, String destination) {
        // The cast is needed because a bare null would match both the varargs and the Set
        // constructor.
        this(allowed, duration, unit, destination, (Action.Type[])null);
    }

    /**
     *
     * @param allowed - true if allowed, false if denied.
     * @param unit - unit of time for the timeout parameter.
     * @param duration - 0 or less means the decision is final.  This value is capped at getMaxTimeout(baseUnit).
     */
    public AuthorizationResult(boolean allowed, long duration, TimeUnit unit) {
        this(allowed, duration, unit, null, (Action.Type[])null);
    }

    /**
     *
     * @param allowed - true if allowed, false if denied.
     */
    public AuthorizationResult (boolean allowed) {
        this(allowed, 0, baseUnit, null, (Action.Type[])null);
    }

    /**
     *
     * @param allowed - true if allowed, false if denied.
     * @param destination - the destination to which these rights apply.  If null then the rights are global.
     */
    public AuthorizationResult (boolean allowed, String destination) {
        this(allowed, 0, baseUnit, destination, (Action.Type[])null);
    }

    /**
     * @return true if the declared access rights were granted.
     */
    public boolean isAllowed()
    {
        return allowed;
    }

    /**
     * @return 0 or less means the decision is final, else when this decision expires.
     */
    public long getTimeout(TimeUnit unit)
    {
        if (unit == baseUnit) {
            return timeout;
        }
        // Converting to a coarser unit truncates; 1500 ms reads as 1 second, and a timeout under
        // one unit reads as 0, which callers treat as final.
        return unit.convert(timeout, baseUnit);
    }

    /**
     * @return null if a global rights decision was made, otherwise the name of the destination to which these rights apply.
     */
    public String getDestination()
    {
        return destination;
    }

    /**
     * return true if this result applies to the given destination.  This method will check the destination name is
     * contained by the filter.
     *
     * @param destination the destination name to check.
     * @return true if this result is global or the destination is contained by this result's destination else false.
     */
    public boolean appliesTo(String destination)
    {
        // && binds tighter than ||, so a null destination argument matches only global results.
        return this.destination == null || destination != null && Util.isDestinationContainedBy(destination, this.destination);
    }

    /**
     * @return null if the same rights as isAllowed() are granted/denied, otherwise the rights granted.
     */
     public Action.Type[] getTypes()
     {
         if (types == null) {
             return null;
         }
         // A copy is returned so callers cannot change the stored rights.
         return types.clone();
     }
}
