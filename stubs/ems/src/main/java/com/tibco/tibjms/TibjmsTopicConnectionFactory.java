/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsTopicConnectionFactory, which is not
 * served: a thin layer over ActiveMQ Classic (see TibjmsConnectionFactory).
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsTopicConnectionFactory extends TibjmsConnectionFactory
{
    public TibjmsTopicConnectionFactory(String url, String clientID, Map properties)
    {
        super(url, clientID, properties);
    }
}
