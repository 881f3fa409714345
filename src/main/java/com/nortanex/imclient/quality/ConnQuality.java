package com.nortanex.imclient.quality;

/**
 * Link quality from the probe rtt: GOOD under 300 ms, FAIR under 1000 ms, POOR from there; NONE
 * without a measurement.
 */
public enum ConnQuality {
    NONE,
    GOOD,
    FAIR,
    POOR;

    public static ConnQuality ofRtt(long rttMillis) {
        if (rttMillis < 0) {
            return NONE;
        }
        return rttMillis < 300 ? GOOD : rttMillis < 1000 ? FAIR : POOR;
    }
}
