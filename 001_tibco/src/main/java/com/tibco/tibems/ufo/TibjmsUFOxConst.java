package com.tibco.tibems.ufo;

/**
 * Constants and default values<br>
 */
public interface TibjmsUFOxConst {
    public final static int _GENERIC_ = 0;
    public final static int _QUEUE_ = 1;
    public final static int _TOPIC_ = 2;
    
	/**
	 * When the url string contains multiple urls, use this
	 * to separate them.
	 */
	public final static char _URL_SEPARATOR_ = '+';
		
	/**
	 * Time to wait before trying to reconnection
	 * 500 milli-seconds
	 */
	public static final int _RECONNECTION_DELAY = 500;

    /** special temp dest prefix for culling later */
    public static final String _TEMP_DEST_PREFIX = "$TMP$.";
    
    public static final String _DEFAULT_BROKER = "tcp://localhost:7222";

    final static int _PRIORITY_DEFAULT = 4;

	final static String _CONN_URL_PREFIX      = "URL=";
	final static String _CONN_URL_SUFFIX      = "]";
}
