package com.tibco.tibems.tibemsd.security;

import java.util.regex.Pattern;

public class Util
{
    private static final Pattern DOT = Pattern.compile("\\.");

    /**
     * Destination is contained by this topic pattern.
     * @param destination the destination name to check.
     * @param topic the pattern which may contain wildcards.
     * @return true if the destination is contained by the pattern.
     */
    public static boolean isDestinationContainedBy(String destination, String topic)
    {
        String[] destinationSegments = DOT.split(destination, -1);
        String[] topicSegments = DOT.split(topic, -1);
        if (topicSegments.length > destinationSegments.length) {
            return false;
        }
        for (int i = 0 ; i < destinationSegments.length ; i++) {
            if (i >= topicSegments.length) {
                return false;
            }
            if (topicSegments[i].equals(">")) {
                return true;
            }
            if (destinationSegments[i].equals(">")) {
                // A '>' wildcard in the destination is only contained by a '>' in the topic.
                return false;
            }
            if (!(topicSegments[i].equals("*") || topicSegments[i].equals(destinationSegments[i]))) {
                return false;
            }
        }
        // Both topic and destination equal but does the topic have extra trailing dots?
        return destinationSegments.length == topicSegments.length;
    }

    /**
     * returns true if two wildcard topics conflict.  For example:
     *   * and * conflict, a.* and a.> conflict;
     *   a.* and a.b conflict, but a and b do not conflict.
     * @param lhs the first destination name.
     * @param rhs the second destination name.
     * @return true if the two destinations overlap.
     */
    public static boolean isDestinationMatchedBy(String lhs, String rhs)
    {
        String[] lhsSegments = DOT.split(lhs, -1);
        String[] rhsSegments = DOT.split(rhs, -1);
        for (int i = 0 ; i < lhsSegments.length ; i++) {
            if (i >= rhsSegments.length) {
                return false;
            }
            if (lhsSegments[i].equals(">") || rhsSegments[i].equals(">")) {
                return true;
            }
            if (!(lhsSegments[i].equals("*") || rhsSegments[i].equals("*") ||
                lhsSegments[i].equals(rhsSegments[i])))
            {
                return false;
            }
        }
        // Both lhs and rhs equal but does the lhs have extra trailing dots?
        if (lhsSegments.length != rhsSegments.length) {
            return false;
        }
        return true;
    }


    public static boolean isWildcard(String destination)
    {
        for (String segment : DOT.split(destination, -1)) {
             if (segment.equals(">") || segment.equals("*")) {
                 return true;
             }
        }
        return false;
    }
}
