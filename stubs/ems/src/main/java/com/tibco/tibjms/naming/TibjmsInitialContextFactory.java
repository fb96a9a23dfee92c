/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.naming.TibjmsInitialContextFactory,
 * which is not served: makes a read-only TibjmsContext from the environment.
 */
package com.tibco.tibjms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class TibjmsInitialContextFactory implements InitialContextFactory
{
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
    {
        return new TibjmsContext("", (Hashtable)environment);
    }
}
