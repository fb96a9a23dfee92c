/*
 * Models a connection as a Principal, exposing its address, SSL flag, byte data and connection
 * kind.
 */
package com.tibco.tibems.tibemsd.security;

import java.net.InetAddress;
import java.security.Principal;

public interface ConnectionAttributes extends Principal
{
    InetAddress getInetAddress();
    boolean isSSL();
    byte[] getX509Data();

    /**
     * Type of connection.
     */
    public enum Type
    {
        CLIENT,
        ADMIN,
        FT,
        ROUTE;
    }

    /**
     * Reports which of the four Type values applies to this connection.
     */
    public Type getType();

}
