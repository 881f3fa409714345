package com.nortanex.imclient.quality;

/**
 * Bookkeeping of the quality probes: one probe in flight at a time, keyed by the wall-clock time it
 * was sent (the t the server echoes). A probe without a reply for 5 s is lost; two losses in a row
 * mean the link is dead. A reply gives the rtt, which sets the quality.
 */
final class ConnProbeTracker {

    enum LossResult {
        /** Not the probe in flight (already answered, reset or skipped). */
        IGNORED,
        /** First loss in a row. */
        LOST,
        /** Second loss in a row: the link is dead. */
        DEAD
    }

    static final long PROBE_TIMEOUT_MS = 5000;

    private long pendingSentAt = -1;
    private long pendingElapsed;
    private long lastSentAt = -1;
    private long lastProbeElapsed = -1;
    private long rttMillis = -1;
    private boolean pong;
    private int losses;

    /**
     * Starts a probe and returns its key; keys are strictly increasing.
     */
    long beginProbe(long nowWall, long nowElapsed) {
        long key = Math.max(nowWall, lastSentAt + 1);
        lastSentAt = key;
        pendingSentAt = key;
        pendingElapsed = nowElapsed;
        lastProbeElapsed = nowElapsed;
        return key;
    }

    /**
     * The rtt of the probe the reply answers, or -1 when it answers none in flight.
     */
    long onReply(long sentAt, long nowElapsed, long nowWall) {
        if (pendingSentAt < 0 || sentAt != pendingSentAt) {
            return -1;
        }
        pendingSentAt = -1;
        rttMillis = Math.max(0, nowElapsed - pendingElapsed);
        pong = true;
        losses = 0;
        return rttMillis;
    }

    long rttMillis() {
        return rttMillis;
    }

    ConnQuality quality() {
        return ConnQuality.ofRtt(rttMillis);
    }

    /**
     * A probe was lost since the last reply, or the last rtt was poor.
     */
    boolean isUnstable() {
        return losses > 0 || quality() == ConnQuality.POOR;
    }

    boolean hasPong() {
        return pong;
    }

    boolean isProbeInFlight(long nowElapsed) {
        return pendingSentAt >= 0 && nowElapsed - pendingElapsed < PROBE_TIMEOUT_MS;
    }

    long millisSinceLastProbe(long nowElapsed) {
        return lastProbeElapsed < 0 ? Long.MAX_VALUE : nowElapsed - lastProbeElapsed;
    }

    /**
     * The probe could not be sent: it is no longer in flight and can't be lost.
     */
    void recordSkipped(long sentAt) {
        if (sentAt == pendingSentAt) {
            pendingSentAt = -1;
        }
    }

    LossResult onProbeLost(long sentAt) {
        if (pendingSentAt < 0 || sentAt != pendingSentAt) {
            return LossResult.IGNORED;
        }
        pendingSentAt = -1;
        losses++;
        return losses >= 2 ? LossResult.DEAD : LossResult.LOST;
    }

    int lossCount() {
        return losses;
    }

    void clearPending() {
        pendingSentAt = -1;
    }

    void reset() {
        pendingSentAt = -1;
        lastProbeElapsed = -1;
        rttMillis = -1;
        pong = false;
        losses = 0;
    }
}
