/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsxTrace, which is not served:
 * writes a client trace line.
 */
package com.tibco.tibjms;

public class TibjmsxTrace
{
    public static void write(int target, String text, Throwable error)
    {
        System.err.println(text);
        if (error != null)
            error.printStackTrace();
    }
}
