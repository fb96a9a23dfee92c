/*
 * Pauses the calling thread before a connection recovery attempt, turns interruption into a
 * JMSException, and writes diagnostic text to standard error.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;

import java.util.Random;

/**
 * Util
 */
class TibjmsUFOxUtil {
    static void sleepOnRecovery() throws JMSException {
        sleepOnRecovery(-1L);
    }

    static void sleepOnRecovery(long sleepInterval) throws JMSException {
        try {
            // -1 asks for a jittered delay: for example, nextDouble 0.5 adds 50 ms to
            // _RECONNECTION_DELAY.
            if (sleepInterval == -1L) {
                Random r = new Random(System.currentTimeMillis());
                sleepInterval = TibjmsUFOxConst._RECONNECTION_DELAY +
                    (long)(r.nextDouble()*100);
            }
            Thread.sleep(sleepInterval);
        } catch(InterruptedException e) {
            JMSException jmsex = new JMSException("InterruptedException has occurred while waiting for connection recovery");
            jmsex.setLinkedException(e);
            throw jmsex;
        }
    }

    /**
     * Null messages are skipped.
     */
    public static void print(String s) {
        if (s != null) {
            System.err.println(s);
        }
    }
}
