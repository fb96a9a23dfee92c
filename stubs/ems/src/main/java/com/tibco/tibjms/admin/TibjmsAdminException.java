/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.admin.TibjmsAdminException, which
 * is not served.
 */
package com.tibco.tibjms.admin;

public class TibjmsAdminException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TibjmsAdminException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
