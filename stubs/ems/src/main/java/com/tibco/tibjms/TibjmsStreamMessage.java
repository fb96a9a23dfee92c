/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsStreamMessage, which is not
 * served: the stream message type of the client library, over ActiveMQ Classic's.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQStreamMessage;

public class TibjmsStreamMessage extends ActiveMQStreamMessage
{
}
