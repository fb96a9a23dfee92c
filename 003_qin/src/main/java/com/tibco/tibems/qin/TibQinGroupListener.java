package com.tibco.tibems.qin;

import java.util.Map;

/**
 * Used when receiving Qin Group messages from the TibQinGroupConnection.
 * These messages can be of internal type, originating from other internal members
 * or they may be community oriented messages.
 * 
 * @see TibQinGroupConnection
 */
public interface TibQinGroupListener {
	/**
	 * The TIBQIN group listener message
	 * 
	 * @param messageType the message type
	 * @param fields the message fields
	 */
	public
	void onMessage(String messageType, Map<String, String> fields);
}
