package com.tibco.tibems.ufo;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.tibjms.Tibjms;

import jakarta.jms.JMSException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** This half's factory also takes its connect attempts from the client library's global settings. */
class UFOGlobalSettingsTest extends UFOTestSupport
{
    @AfterEach
    void resetSettings()
    {
        Tibjms.setConnectAttempts(null);
    }

    private static long failureTime(TibjmsUFOConnectionFactory factory)
    {
        long start = System.currentTimeMillis();
        assertThrows(JMSException.class, factory::createConnection);
        return System.currentTimeMillis() - start;
    }

    @Test
    void connectAttemptsComeFromTheGlobalSettings() throws Exception
    {
        String down = "tcp://localhost:" + freePort();
        Tibjms.setConnectAttempts("3,400");
        assertTrue(failureTime(new TibjmsUFOConnectionFactory(down)) >= 800);

        // delays below 250 are raised to 250
        Tibjms.setConnectAttempts("3,10");
        assertTrue(failureTime(new TibjmsUFOConnectionFactory(down)) >= 500);
    }
}
