package com.tibco.tibems.tibemsd.security;

/**
 * Class to be implemented by you, the custom authorization RP interface.
 */
public interface Authorizer
{
    /**
     * Is the action allowed for the identity?
     *
     * @param identity - The connection's identity.
     * @param action - A client destination action that requires authorization.
     *
     * @return is it allowed?
     */
    AuthorizationResult isAllowed(String identity, Action action);
}
