/*
 * Helpers that pause the calling thread before a reconnect attempt and print messages to standard
 * error.
 */
package com.tibco.tibems.ufo;

import java.util.Random;

import javax.jms.JMSException;

class TibjmsUFOxUtil {
    
    /*
     * puts the current thread to sleep for 500 msec plus up to 100 msec
     * of randomization
     */
    static void sleepOnRecovery()
        throws JMSException {
	sleepOnRecovery(-1);
    }

    static void sleepOnRecovery(long sleepTime)
        throws JMSException {
        JMSException err = null;

        try {
            long actualTime = sleepTime;
	    // -1 selects the default pause: 500 ms plus 0 to under 100 ms, e.g. nextDouble 0.37 gives
	    // 537 ms.
	    if (sleepTime == -1) {
		// use the default value of 500
		Random rd = new Random(System.currentTimeMillis());
		actualTime = (long) TibjmsUFOxConst._RECONNECTION_DELAY + (long) (100.0 * rd.nextDouble());
	    }	
            Thread.sleep(actualTime);
        } catch (java.lang.InterruptedException e) {
            // An interrupt is reported as a JMSException with the cause linked.
            err = new JMSException("InterruptedException has occurred while waiting for connection recovery");
            err.setLinkedException(e);
        }

        if (err != null) {
            throw err;
        }
    }

    public static void print(String s) {
        // Null text prints nothing.
        if (s != null) { 
            System.err.println(s);
        }
    }
}
