/*
 * Marker interface: a Group is a Principal that adds no members of its own.
 */
package com.tibco.tibems.tibemsd.security;

import java.security.Principal;

public interface Group extends Principal {
}
