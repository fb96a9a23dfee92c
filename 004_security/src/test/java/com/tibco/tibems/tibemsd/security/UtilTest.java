/*
 * Pins down the segment rules of Util's destination checks: containment of one name or pattern in
 * another, overlap between two, and whether a name counts as a wildcard.
 */
package com.tibco.tibems.tibemsd.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest
{
    @Test
    void containmentByLiteralAndWildcardPatterns()
    {
        assertTrue(Util.isDestinationContainedBy("a.b", "a.b"));
        assertFalse(Util.isDestinationContainedBy("a.b", "a.c"));
        assertTrue(Util.isDestinationContainedBy("a.b", "a.*"));
        // '*' stands for exactly one segment and '>' for one or more, so 'a.b.c' falls outside
        // 'a.*' and 'a' falls outside 'a.>'.
        assertFalse(Util.isDestinationContainedBy("a.b.c", "a.*"));
        assertTrue(Util.isDestinationContainedBy("a.b.c", "a.>"));
        assertFalse(Util.isDestinationContainedBy("a", "a.>"));
        assertTrue(Util.isDestinationContainedBy("a.*", "a.*"));
        assertTrue(Util.isDestinationContainedBy("a.*", "a.>"));
        // a '>' in the destination is only contained by a '>'
        assertFalse(Util.isDestinationContainedBy("a.>", "a.*"));
        assertTrue(Util.isDestinationContainedBy("a.>", "a.>"));
        // trailing dots count as segments
        assertFalse(Util.isDestinationContainedBy("a.b.", "a.b"));
        assertFalse(Util.isDestinationContainedBy("a.b", "a.b."));
    }

    @Test
    void matchingFindsOverlappingPatterns()
    {
        // Either argument may hold the wildcard here; names of different lengths, as 'a.b' and
        // 'a.b.c', do not match in either order.
        assertTrue(Util.isDestinationMatchedBy("*", "*"));
        assertTrue(Util.isDestinationMatchedBy("a.*", "a.>"));
        assertTrue(Util.isDestinationMatchedBy("a.*", "a.b"));
        assertTrue(Util.isDestinationMatchedBy("a.b", "a.*"));
        assertFalse(Util.isDestinationMatchedBy("a", "b"));
        assertFalse(Util.isDestinationMatchedBy("a.b", "a.b.c"));
        assertFalse(Util.isDestinationMatchedBy("a.b.c", "a.b"));
    }

    @Test
    void wildcardsAreWholeSegments()
    {
        assertTrue(Util.isWildcard("a.*"));
        assertTrue(Util.isWildcard(">"));
        assertFalse(Util.isWildcard("a.b"));
        // A '*' joined to other characters within a segment does not make the name a wildcard.
        assertFalse(Util.isWildcard("a.b*"));
    }
}
