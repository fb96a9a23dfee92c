/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.Tibjms, which is not served: the
 * client library's global settings that the project's parts read.
 */
package com.tibco.tibjms;

public class Tibjms
{
    private static boolean _exceptionOnFTSwitch = false;
    private static boolean _exceptionOnFTEvents = false;
    private static String _connectAttempts = null;
    private static String _reconnectAttempts = null;
    private static int _connectAttemptTimeout = 0;
    private static int _reconnectAttemptTimeout = 0;

    public static boolean getExceptionOnFTSwitch() { return _exceptionOnFTSwitch; }
    public static void setExceptionOnFTSwitch(boolean value) { _exceptionOnFTSwitch = value; }

    public static boolean getExceptionOnFTEvents() { return _exceptionOnFTEvents; }
    public static void setExceptionOnFTEvents(boolean value) { _exceptionOnFTEvents = value; }

    /** "count,delay", or null when not set. */
    public static String getConnectAttempts() { return _connectAttempts; }
    public static void setConnectAttempts(String attempts) { _connectAttempts = attempts; }

    /** "count,delay", or null when not set. */
    public static String getReconnectAttempts() { return _reconnectAttempts; }
    public static void setReconnectAttempts(String attempts) { _reconnectAttempts = attempts; }

    public static int getConnectAttemptTimeout() { return _connectAttemptTimeout; }
    public static void setConnectAttemptTimeout(int timeout) { _connectAttemptTimeout = timeout; }

    public static int getReconnectAttemptTimeout() { return _reconnectAttemptTimeout; }
    public static void setReconnectAttemptTimeout(int timeout) { _reconnectAttemptTimeout = timeout; }
}
