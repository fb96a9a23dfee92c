/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.naming.TibjmsContext, which is not
 * served: a read-only context (ActiveMQ Classic's ReadOnlyContext does the
 * Context work) instead of the EMS server's naming service. PROVIDER_URL
 * "tibjmsnaming://host:port" names the server; "ConnectionFactory",
 * "QueueConnectionFactory" and "TopicConnectionFactory" are Tibjms factories
 * for it, and the environment's "queue.NAME" and "topic.NAME" entries bind
 * NAME to a TibjmsQueue or TibjmsTopic.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopic;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import org.apache.activemq.jndi.ReadOnlyContext;

public class TibjmsContext extends ReadOnlyContext implements Context, Referenceable
{
    private static final long serialVersionUID = 1L;

    public TibjmsContext(String name, Hashtable environment) throws NamingException
    {
        super(environment, _bindings(environment), name);
    }

    private static Map<String, Object> _bindings(Hashtable environment)
    {
        Map<String, Object> bindings = new HashMap<String, Object>();
        Object provider = environment.get(Context.PROVIDER_URL);
        String url = (provider != null) ? provider.toString().replace("tibjmsnaming://", "tcp://") : null;
        bindings.put("ConnectionFactory", new TibjmsConnectionFactory(url, null, null));
        bindings.put("QueueConnectionFactory", new TibjmsQueueConnectionFactory(url, null, null));
        bindings.put("TopicConnectionFactory", new TibjmsTopicConnectionFactory(url, null, null));
        for (Object key : environment.keySet())
        {
            String name = key.toString();
            if (name.startsWith("queue."))
                bindings.put(name.substring(6), new TibjmsQueue(environment.get(key).toString(), null));
            else if (name.startsWith("topic."))
                bindings.put(name.substring(6), new TibjmsTopic(environment.get(key).toString(), null));
        }
        return bindings;
    }

    @Override
    public Reference getReference() throws NamingException
    {
        return new Reference(TibjmsContext.class.getName(), TibjmsInitialContextFactory.class.getName(), null);
    }
}
