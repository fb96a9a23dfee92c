package com.tibco.tibems.qin;

/**
 * A container interface holding the Tibqin property names and prefixes
 * for use in the Tibqin API
 */
public
interface TibQin {
    static final String USER_NAME_PROP = "user_name";
    static final String PASSWORD_PROP = "password";
    static final String SERVERURL_PROP = "server_url";
    static final String RECOVERY_TIMER_TIMEOUT_PROP = "recovery_timer_timeout";
	static final String RECOVERY_ATTEMPT_DELAY_PROP = "recovery_attempt_delay";

    static final String PREFIX_PROP = "prefix";
    static final String QIN_LOGGER_NAME = "com.tibco.tibems.qin";

}
