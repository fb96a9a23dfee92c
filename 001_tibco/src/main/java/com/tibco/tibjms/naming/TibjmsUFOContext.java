package com.tibco.tibjms.naming;

import com.tibco.tibems.ufo.TibjmsUFOConnectionFactory;
import com.tibco.tibems.ufo.TibjmsUFODestination;
import com.tibco.tibems.ufo.TibjmsUFOQueue;
import com.tibco.tibems.ufo.TibjmsUFOQueueConnectionFactory;
import com.tibco.tibems.ufo.TibjmsUFOTopic;
import com.tibco.tibems.ufo.TibjmsUFOTopicConnectionFactory;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsDestination;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import jakarta.jms.JMSException;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Referenceable;

/**
 * UFO Version of TibjmsContext
 */
public class TibjmsUFOContext extends TibjmsContext implements Context, Referenceable
{

    /**
     * Constructor
     * @param name
     * @param env
     * @throws NamingException
     */
    TibjmsUFOContext(String name, Hashtable<?, ?> env) throws NamingException
    {
	super(name, env);
    }

    /**
     * Converts object to same UFO objects if possible
     * @param obj Object to convert
     * @return UFO object
     * @throws ConfigurationException if any exception is thrown inside the
     *                                 conversion
     */
    private Object convertToUFOObject(Object obj) throws ConfigurationException
    {
        try
        {
            // Order matters: each specific type must be tested before any type it extends, or it
            // would be wrapped as the general one. Objects of any other type are returned
            // unchanged, and a null from the lookup matches no test, so it comes back as null.
            if(obj instanceof TibjmsTopicConnectionFactory)
                return new TibjmsUFOTopicConnectionFactory((TibjmsTopicConnectionFactory)obj);
            else if(obj instanceof TibjmsQueueConnectionFactory)
                return new TibjmsUFOQueueConnectionFactory((TibjmsQueueConnectionFactory)obj);
            else if(obj instanceof TibjmsConnectionFactory)
                return new TibjmsUFOConnectionFactory((TibjmsConnectionFactory)obj);
            else if(obj instanceof TibjmsTopic)
                return new TibjmsUFOTopic((TibjmsTopic)obj);
            else if(obj instanceof TibjmsQueue)
                return new TibjmsUFOQueue((TibjmsQueue)obj);
            else if(obj instanceof TibjmsDestination)
                return new TibjmsUFODestination((TibjmsDestination)obj);
            else
                return obj;
        }
        catch (JMSException e)
        {
            // The JMSException is wrapped so that callers only have to handle NamingException, as
            // the Context methods declare. The original error stays reachable through the root
            // cause.
            ConfigurationException ce = new ConfigurationException("Configuration not sufficient for UFO");
            ce.setRootCause(e);
            throw ce;
        }
    }

    /**
     * Looks up the object
     * @param name name to lookup
     * @return UFO version of object
     * @throws NamingException if error occurs
     */
    @Override
    public Object lookup(String name) throws NamingException
    {
        // Every lookup path runs through the same conversion, so callers never receive a plain
        // factory or destination that the conversion could have wrapped.
        return convertToUFOObject(super.lookup(name));
    }

    /**
     * Looks up the object
     * @param name name to lookup
     * @return UFO version of object
     * @throws NamingException if error occurs
     */
    @Override
    public synchronized Object lookup(Name name) throws NamingException
    {
        return convertToUFOObject(super.lookup(name));
    }

    /**
     * Looks up the object
     * @param name name to lookup
     * @return UFO version of object
     * @throws NamingException if error occurs
     */
    @Override
    public Object lookupLink(String name) throws NamingException
    {
        // Link lookups are converted too, so they give the same kind of object as lookup for the
        // same name.
        return convertToUFOObject(super.lookupLink(name));
    }

    /**
     * Looks up the object
     * @param name name to lookup
     * @return UFO version of object
     * @throws NamingException if error occurs
     */
    @Override
    public Object lookupLink(Name name) throws NamingException
    {
        return convertToUFOObject(super.lookupLink(name));
    }
}
