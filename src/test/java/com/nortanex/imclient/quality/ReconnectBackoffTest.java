/*
 * Checks ReconnectBackoff's schedule. With several lines, the first attempts are short and switch
 * lines; otherwise a doubling ladder runs from 3 s, capped at 30 s, and stops on the eleventh
 * failure until reset. The age of a recorded failure decides whether the count carries on or
 * starts over.
 */
package com.nortanex.imclient.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReconnectBackoffTest {

    @Test
    public void stepsThroughTheLinesThenSwitchesEverySecondFailure() {
        ReconnectBackoff backoff = new ReconnectBackoff();
        backoff.setLineCount(3);
        // With three lines the first two failures wait 1000 ms and switch lines each time. After
        // that the ladder from 3000 ms applies, with a switch on every second failure.
        long[] delays = {1000, 1000, 3000, 6000, 12000, 24000};
        boolean[] switches = {true, true, false, true, false, true};
        for (int i = 0; i < delays.length; i++) {
            ReconnectBackoff.Decision d = backoff.decide(0);
            assertEquals("failure " + (i + 1), delays[i], d.delayMs);
            assertEquals("failure " + (i + 1), switches[i], d.switchLine);
        }
    }

    @Test
    public void laddersUpTo30SecondsAndGivesUpAfterFailure10() {
        ReconnectBackoff backoff = new ReconnectBackoff();
        // The delay doubles from 3000 to 24000. The next doubling, 48000, is capped at 30000, and
        // computeDelay(100) stays at that cap as well.
        long[] delays = {3000, 6000, 12000, 24000, 30000, 30000, 30000, 30000, 30000, 30000};
        for (long delay : delays) {
            assertEquals(delay, backoff.decide(0).delayMs);
        }
        assertFalse(backoff.isGivenUp());
        ReconnectBackoff.Decision last = backoff.decide(0);
        assertTrue(last.stopRetry);
        assertEquals(11, last.failures);
        assertTrue(backoff.isGivenUp());
        assertTrue(backoff.decide(0).stopRetry);
        backoff.reset();
        assertEquals(3000, backoff.decide(0).delayMs);
        assertEquals(30000, ReconnectBackoff.computeDelay(100));
    }

    @Test
    public void aRecordedFailure30SecondsOldStartsTheLadderOver() {
        ReconnectBackoff backoff = new ReconnectBackoff();
        backoff.decide(0);
        backoff.decide(0);
        // A failure recorded at 1000 is 29999 ms old at 30999, so the count goes on to 3. One
        // recorded at 40000 is 30000 ms old at 70000, so the count restarts at 1.
        backoff.recordFailure(1000);
        assertEquals(3, backoff.decide(30_999).failures);
        backoff.recordFailure(40_000);
        assertEquals(1, backoff.decide(70_000).failures);
        backoff.recordFailure(80_000);
        // After clearFailure the recorded time no longer restarts the count: even 120 s later the
        // count goes from 1 to 2.
        backoff.clearFailure();
        assertEquals(2, backoff.decide(200_000).failures);
    }
}
