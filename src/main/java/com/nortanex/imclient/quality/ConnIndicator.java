package com.nortanex.imclient.quality;

/**
 * The rules that turn the monitor's readings into what the UI shows: the status, the pill (the
 * small capsule by the title), the dot and the banner.
 */
public final class ConnIndicator {

    /** A link that is not up is shown as connecting for this long, then as disconnected. */
    static final long DISCONNECTED_AFTER_MS = 3000;

    public enum Status {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        NO_NETWORK
    }

    public enum Pill {
        /** Connected, no rtt yet. */
        NONE,
        /** Connected: shows the rtt. */
        RTT,
        CONNECTING,
        OFFLINE
    }

    public enum Dot {
        GREEN,
        YELLOW,
        RED,
        GREY
    }

    public enum Banner {
        NONE,
        UNSTABLE,
        RECONNECTING,
        STOPPED,
        NO_NETWORK
    }

    private ConnIndicator() {
    }

    /**
     * @param networkAvailable           the phone has a network
     * @param linkUp                     the IM link has finished its handshake
     * @param disconnectedDurationMillis how long the link has been down, -1 when not timed
     * @param stopped                    retrying has stopped
     */
    public static Status statusOf(boolean networkAvailable, boolean linkUp, long disconnectedDurationMillis, boolean stopped) {
        if (linkUp) {
            return Status.CONNECTED;
        }
        if (!networkAvailable) {
            return Status.NO_NETWORK;
        }
        if (stopped || disconnectedDurationMillis >= DISCONNECTED_AFTER_MS) {
            return Status.DISCONNECTED;
        }
        return Status.CONNECTING;
    }

    public static Pill pillOf(Status status, long rttMillis) {
        switch (status) {
            case CONNECTED:
                return rttMillis >= 0 ? Pill.RTT : Pill.NONE;
            case CONNECTING:
                return Pill.CONNECTING;
            default:
                return Pill.OFFLINE;
        }
    }

    public static Dot dotOf(Status status, long rttMillis, ConnQuality quality) {
        switch (status) {
            case CONNECTED:
                if (rttMillis < 0 || quality == ConnQuality.GOOD || quality == ConnQuality.NONE) {
                    return Dot.GREEN;
                }
                return quality == ConnQuality.FAIR ? Dot.YELLOW : Dot.RED;
            case CONNECTING:
                return Dot.YELLOW;
            case DISCONNECTED:
                return Dot.RED;
            default:
                return Dot.GREY;
        }
    }

    public static Banner bannerOf(Status status, boolean unstable, boolean stopped) {
        switch (status) {
            case CONNECTED:
                return unstable ? Banner.UNSTABLE : Banner.NONE;
            case NO_NETWORK:
                return Banner.NO_NETWORK;
            case DISCONNECTED:
                return stopped ? Banner.STOPPED : Banner.RECONNECTING;
            default:
                return Banner.NONE;
        }
    }
}
