/*
 * Shared string constants: a prefix, the connection-monitor topic with the field names and values
 * of its events, a source-member field name, and the default broker URL.
 */
package com.tibco.tibems.qin;

/**
 * Interface for defining various TibQin generic constants.
 */
interface TibQinxConst {
	static final String _PREFIX = "EMSGMS";

	/**
	 * The trailing wildcard matches each subtopic under the connection monitor, such as connect
	 * and disconnect events.
	 */
	static final String _CONNECTION_MONITOR_TOPIC = "$sys.monitor.connection.*";
	static final String _CONNECTION_MONITOR_CLIENTID = "conn_clientid";
	static final String _CONNECTION_MONITOR_CONNECTIONID = "conn_connid";
	static final String _CONNECTION_MONITOR_EVENTCLASS = "event_class";
	static final String _CONNECTION_MONITOR_CONNECT = "connection.connect";
	static final String _CONNECTION_MONITOR_DISCONNECT = "connection.disconnect";
	static final String _CONNECTION_MONITOR_EVENTREASON = "event_reason";
	static final String _CONNECTION_CLOSED = "closed";
	static final String _CONNECTION_TERMINATED = "terminated";

	static final String _SOURCE_MEMBER_FIELD = "source_member";
	static final String _DEFAULT_BROKER = 
		"tcp://localhost:7222";

}
