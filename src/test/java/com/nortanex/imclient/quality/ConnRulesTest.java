/*
 * Unit-checks the pure rules behind link quality: how ConnProbeTracker keeps probes, replies and
 * losses, and how ConnIndicator.statusOf and ConnEvent derive status, pill, dot, banner,
 * round-trip time and line fields. No client or server runs; every clock value is passed in by the
 * test.
 */
package com.nortanex.imclient.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortanex.imclient.event.ConnEvent;

import org.junit.Test;

public class ConnRulesTest {

    @Test
    public void probeTrackerCountsLossesAndReplies() {
        ConnProbeTracker tracker = new ConnProbeTracker();
        long first = tracker.beginProbe(1000, 50);
        long second = tracker.beginProbe(1000, 60);
        assertTrue("keys stay unique", second > first);
        // A reply to the first probe after a second probe has begun yields -1, so no round-trip
        // time is taken from it.
        assertEquals(-1, tracker.onReply(first, 70, 1070));
        // The second probe began at 60. It is in flight at 64 but no longer at 60 + 5000.
        assertTrue(tracker.isProbeInFlight(64));
        assertFalse(tracker.isProbeInFlight(60 + 5000));
        assertEquals(ConnProbeTracker.LossResult.LOST, tracker.onProbeLost(second));
        // A probe already counted as lost is ignored the second time; one counted loss is enough
        // to make the tracker unstable.
        assertEquals(ConnProbeTracker.LossResult.IGNORED, tracker.onProbeLost(second));
        assertTrue(tracker.isUnstable());

        long third = tracker.beginProbe(2000, 1000);
        // A reply whose time is 250 past the probe's start (1250 − 1000, and also 2250 − 2000)
        // gives 250. It rates GOOD and clears the unstable mark left by the earlier loss.
        assertEquals(250, tracker.onReply(third, 1250, 2250));
        assertEquals(ConnQuality.GOOD, tracker.quality());
        assertFalse(tracker.isUnstable());
        assertTrue(tracker.hasPong());

        long fourth = tracker.beginProbe(3000, 2000);
        // A probe recorded as skipped does not count as lost.
        tracker.recordSkipped(fourth);
        assertEquals(ConnProbeTracker.LossResult.IGNORED, tracker.onProbeLost(fourth));
        // Two losses in a row escalate from LOST to DEAD; this is the rule behind the forced
        // reconnect in ImResilienceTest.
        assertEquals(ConnProbeTracker.LossResult.LOST, tracker.onProbeLost(tracker.beginProbe(4000, 3000)));
        assertEquals(ConnProbeTracker.LossResult.DEAD, tracker.onProbeLost(tracker.beginProbe(5000, 8000)));

        long fifth = tracker.beginProbe(9000, 9000);
        // 10500 − 9000 gives 1500, which rates POOR and makes the tracker unstable again. reset
        // brings the time back to -1 and the quality to NONE.
        assertEquals(1500, tracker.onReply(fifth, 10_500, 10_500));
        assertEquals(ConnQuality.POOR, tracker.quality());
        assertTrue(tracker.isUnstable());
        tracker.reset();
        assertEquals(-1, tracker.rttMillis());
        assertEquals(ConnQuality.NONE, tracker.quality());
    }

    @Test
    public void indicatorStatusAndItsParts() {
        assertEquals(ConnIndicator.Status.CONNECTED, ConnIndicator.statusOf(false, true, -1, true));
        assertEquals(ConnIndicator.Status.NO_NETWORK, ConnIndicator.statusOf(false, false, 9000, false));
        // With the first two inputs true and false, 2999 still gives CONNECTING and 3000 gives
        // DISCONNECTED.
        assertEquals(ConnIndicator.Status.CONNECTING, ConnIndicator.statusOf(true, false, 2999, false));
        assertEquals(ConnIndicator.Status.DISCONNECTED, ConnIndicator.statusOf(true, false, 3000, false));
        assertEquals(ConnIndicator.Status.DISCONNECTED, ConnIndicator.statusOf(true, false, -1, true));

        // The arguments of the two events here are alike except status, round-trip time, quality
        // and the first flag. The CONNECTED one keeps its 1200 ms and shows lineIndex 0; the
        // DISCONNECTED one shows round-trip time -1, the OFFLINE pill, the STOPPED banner and
        // lineIndex 2.
        ConnEvent slow = new ConnEvent(ConnIndicator.Status.CONNECTED, 1200, ConnQuality.POOR, true, true, true, 2, 3);
        assertEquals(ConnIndicator.Pill.RTT, slow.pill);
        assertEquals(ConnIndicator.Dot.RED, slow.dot);
        assertEquals(ConnIndicator.Banner.UNSTABLE, slow.banner);
        assertFalse(slow.stopped);
        assertEquals(0, slow.lineIndex);
        assertEquals(3, slow.lineCount);

        ConnEvent stopped = new ConnEvent(ConnIndicator.Status.DISCONNECTED, 80, ConnQuality.GOOD, false, true, true, 2, 3);
        assertEquals(-1, stopped.rttMillis);
        assertEquals(ConnIndicator.Pill.OFFLINE, stopped.pill);
        assertEquals(ConnIndicator.Banner.STOPPED, stopped.banner);
        assertEquals(2, stopped.lineIndex);
        assertEquals(ConnIndicator.Banner.RECONNECTING,
                new ConnEvent(ConnIndicator.Status.DISCONNECTED, -1, ConnQuality.NONE, false, false, false, 1, 1).banner);
        assertEquals(ConnIndicator.Dot.YELLOW,
                new ConnEvent(ConnIndicator.Status.CONNECTING, -1, ConnQuality.NONE, false, false, false, 1, 1).dot);
        assertEquals(ConnIndicator.Banner.NO_NETWORK,
                new ConnEvent(ConnIndicator.Status.NO_NETWORK, -1, ConnQuality.NONE, false, false, false, 0, 0).banner);
    }
}
