/*
 * Builds a topic destination on TibjmsUFODestination. The string constructors pass address and
 * server to _initializeDestination, while the TibjmsTopic constructor hands an existing topic to
 * the base class. getTopicName reports the address.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsTopic;

import jakarta.jms.JMSException;
import jakarta.jms.Topic;

public class TibjmsUFOTopic extends TibjmsUFODestination 
    implements Topic, Cloneable
{

    private static final long serialVersionUID = 8963701607780989422L;

    public TibjmsUFOTopic()
    {
	super();
	// With no arguments, both address and server start as null; setAddress can supply the address
	// later.
	_initializeDestination(null, null);
    }

    public TibjmsUFOTopic(String address)
    {
	super();
	_initializeDestination(address, null);
    }

    public TibjmsUFOTopic(String address, String server)
    {
	super();
	_initializeDestination(address, server);
    }

    public TibjmsUFOTopic(TibjmsTopic destination)
    {
	super(destination);
    }

    public Object clone() throws CloneNotSupportedException
    {
	return super.clone();
    }

    // Topic methods

    public String getTopicName() throws JMSException
    {
	// For this type the topic name and the address are the same value.
	return getAddress();
    }

    public String getAddress()
    {
	return super.getAddress();
    }

    public void setAddress(String address) throws JMSException
    {
	super.setAddress(address);
    }
}
