/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.admin.ConnectionInfo, which is not
 * served: a client connection as the server lists it.
 */
package com.tibco.tibjms.admin;

public class ConnectionInfo
{
    private final long _id;
    private final String _clientID;

    ConnectionInfo(long id, String clientID)
    {
        _id = id;
        _clientID = clientID;
    }

    public long getID()
    {
        return _id;
    }

    public String getClientID()
    {
        return _clientID;
    }
}
