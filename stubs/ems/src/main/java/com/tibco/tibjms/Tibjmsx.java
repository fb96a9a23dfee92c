/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.Tibjmsx, which is not served:
 * the internal switch that the project's parts read.
 */
package com.tibco.tibjms;

public class Tibjmsx
{
    public static boolean restore830ConnectBehavior = false;
}
