/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsQueueConnectionFactory, which is not
 * served: a thin layer over ActiveMQ Classic (see TibjmsConnectionFactory).
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactory
{
    public TibjmsQueueConnectionFactory(String url, String clientID, Map properties)
    {
        super(url, clientID, properties);
    }
}
