/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.admin.ServerInfo, which is not
 * served: the server's state (4 is active).
 */
package com.tibco.tibjms.admin;

public class ServerInfo
{
    private final int _state;

    ServerInfo(int state)
    {
        _state = state;
    }

    public int getState()
    {
        return _state;
    }
}
