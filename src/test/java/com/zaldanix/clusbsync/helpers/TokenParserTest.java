/*
 * Checks how TokenParser splits a spoken phrase into words and moves its index over matched or
 * skipped words.
 */
package com.zaldanix.clusbsync.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The word matching that voice commands rest on. */
public class TokenParserTest
{
    @Test
    public void advanceTokenTakesTheLongestMultiWordMatchAndSkipTokenStopsOnTheFirstOther()
    {
        TokenParser parser = new TokenParser();
        assertTrue(parser.parse("Add a new Event, tomorrow at noon."));
        // Given both "add" and "add a new", the longer match wins and the index moves to 3, past
        // all three words.
        assertTrue(parser.advanceToken(new String[] {"add", "add a new"}));
        assertEquals(3, parser.getIndex());
        // A failed advance leaves the index where it was.
        assertFalse(parser.advanceToken("task"));
        assertEquals(3, parser.getIndex());
        // Skips "event" and "tomorrow" and stops at "at". The comma and full stop do not appear as
        // tokens.
        parser.skipToken(new String[] {"event", "tomorrow"});
        assertEquals("at", parser.nextToken());
        assertEquals("noon", parser.nextToken());
        assertFalse(parser.hasMoreTokens());
        assertFalse(parser.parse(""));
    }
}
