/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsMapMessage, which is not
 * served: the map message type of the client library, over ActiveMQ Classic's.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQMapMessage;

public class TibjmsMapMessage extends ActiveMQMapMessage
{
}
