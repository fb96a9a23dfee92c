package com.tibco.tibjms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * UFO Version of TibjmsInitialContextFactory
 */
public class TibjmsUFOInitialContextFactory implements InitialContextFactory
{
    /**
     * Constructor
     */
    public TibjmsUFOInitialContextFactory()
    {
        super();
    }

    /**
     * Gets the initial context
     * @param env properties
     * @return context
     * @exception NamingException if error encountered
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
    {
        Context initialContext = (new TibjmsInitialContextFactory()).getInitialContext(env);

        return new TibjmsUFOContext("", initialContext.getEnvironment());
    }
}
