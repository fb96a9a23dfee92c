/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsDestination, which is not
 * served: a plain destination holding a name, which ActiveMQ Classic accepts
 * as a foreign destination by that name.
 */
package com.tibco.tibjms;

import java.io.Serializable;

import javax.jms.Destination;

public class TibjmsDestination implements Destination, Serializable
{
    private static final long serialVersionUID = 1L;

    private String _name;
    private final String _server;

    public TibjmsDestination(String name, String server)
    {
        _name = name;
        _server = server;
    }

    public String getAddress()
    {
        return _name;
    }

    public void setAddress(String address)
    {
        _name = address;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass()
            && String.valueOf(_name).equals(String.valueOf(((TibjmsDestination)other)._name));
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(_name).hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + _name + (_server != null ? "@" + _server : "") + "]";
    }
}
