package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** This half's factory also takes its connect attempts from the client library's global settings. */
class UFOGlobalSettingsTest extends UFOTestSupport
{
    @AfterEach
    void resetSettings()
    {
        // Connect attempts are a global setting of the client library, so each test clears them to
        // keep them out of the tests after it.
        Tibjms.setConnectAttempts(null);
    }

    @Test
    void connectAttemptsComeFromTheGlobalSettings() throws Exception
    {
        String down = "tcp://localhost:" + freePort();
        // Three attempts 400 ms apart wait twice between them: 2 × 400 = 800 ms.
        Tibjms.setConnectAttempts("3,400");
        assertFailsAfter(800, new TibjmsUFOConnectionFactory(down));

        // delays below 250 are raised to 250
        Tibjms.setConnectAttempts("3,10");
        assertFailsAfter(500, new TibjmsUFOConnectionFactory(down));
    }
}
