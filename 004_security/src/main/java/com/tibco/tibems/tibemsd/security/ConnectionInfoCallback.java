package com.tibco.tibems.tibemsd.security;

import java.net.InetAddress;

import javax.security.auth.callback.Callback;

/**
 * A Callback implementation with information about the connection available
 * from the server.  The application is expected to call setXXXX() methods for
 * the information requested.
 *
 */
@Deprecated
public class ConnectionInfoCallback implements Callback
{
    /**
     * Type of connection.
     */
    public enum Type
    {
        CLIENT,
        ADMIN,
        FT,
        ROUTE,
    }

    InetAddress inetAddress = null;
    boolean ssl = false;
    byte[] x509 = null;
    Type type = null;

    /**
     * Return the connecting client's IP address.
     * @return the client's IP address.
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    /**
     * Set the connecting client's IP address.
     */
    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    /**
     * Is the connection using SSL?
     * @return true if the connection uses SSL.
     */
    public boolean isSSL() {
        return ssl;
    }

    /**
     * Set whether the connection is using SSL.
     */
    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Return the x509 data for the connection or null if transport is not SSL.
     * @return the x509 data or null.
     */
    public byte[] getX509Data() {
        return x509;
    }

    /**
     * Set the x509 data for the connection or null if transport is not SSL.
     */
    public void setX509Data(byte[] x509) {
        this.x509 = x509;
    }

    /**
     * Type of connection.
     * @return the connection type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Type of connection.
     */
    public void setType(Type type) {
        this.type = type;
    }
}
