package com.tibco.tibems.qin;

import java.util.logging.Logger;

/**
 * TibQinx - a place where internal implementation structures and constants go
 */

class TibQinx {
	// Static variables

	/** total count of recovery attempts */
    static final String _RECOVERY_ATTEMPT_COUNT_PROP = "recovery_attempt_count";

	static final String _CONNECT_ATTEMPT_COUNT_PROP = "connect_attempt_count";
	static final String _CONNECT_ATTEMPT_DELAY_PROP = "connect_attempt_delay";

	static Logger QIN_LOGGER = Logger.getLogger(TibQin.QIN_LOGGER_NAME);
}
