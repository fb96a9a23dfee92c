/*
 * Constants shared by this package: service kinds, the separator for several broker URLs in one
 * string, the two URL selection modes, the reconnect pause in milliseconds, and defaults for the
 * broker address, priority and temporary destination prefix.
 */
package com.tibco.tibems.ufo;

public interface TibjmsUFOxConst {
    // service type
    static public final int _GENERIC_ = 0;
    static public final int _QUEUE_   = 1;
    static public final int _TOPIC_   = 2;

    static public final char _URL_SEPARATOR_ = '+';

    static public final int _NEXT_URL_    = 0;
    static public final int _RANDOM_URL_  = 1;

    // miliseconds
    static public final int _RECONNECTION_DELAY = 500;

    static public final String _TEMP_DEST_PREFIX = "$TMP$.";
    static public final String _DEFAULT_BROKER   = "tcp://localhost:7222";
    static public final int _PRIORITY_DEFAULT = 4;
    
    static public final String _CONN_URL_PREFIX = "URL=";
    static public final String _CONN_URL_SUFFIX = "]";
}
