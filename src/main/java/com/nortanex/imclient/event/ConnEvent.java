/*
 * Immutable snapshot of one connection state that ConnMonitor builds and posts for the UI. The
 * constructor checks the raw inputs against the status and clears values that only apply in
 * certain states. It then derives the pill, dot and banner through ConnIndicator from those
 * cleared values. isSameAs compares every field so a publisher can drop repeats, and toString
 * gives a compact log form.
 */
package com.nortanex.imclient.event;

import com.nortanex.imclient.quality.ConnIndicator;
import com.nortanex.imclient.quality.ConnQuality;

/**
 * 连接监控广播的"当前连接状态"
 */
public class ConnEvent {

    public final ConnIndicator.Status status;

    /**
     * 往返延迟（毫秒），非 CONNECTED 状态下为 -1。
     */
    public final long rttMillis;

    /**
     * 网络质量档位，非 CONNECTED 状态下为 NONE。
     */
    public final ConnQuality quality;

    /**
     * Copied as given for every status, unlike the status-gated flags around it.
     */
    public final boolean pong;

    public final boolean unstable;

    public final boolean stopped;

    public final ConnIndicator.Pill pill;

    public final ConnIndicator.Dot dot;

    public final ConnIndicator.Banner banner;

    /**
     * 当前线路序号，仅 CONNECTING / DISCONNECTED 状态携带，其余为 0。
     */
    public final int lineIndex;

    /**
     * 总线路数，CONNECTING / DISCONNECTED / CONNECTED 状态携带，其余为 0。
     */
    public final int lineCount;

    /**
     * Raw arguments can disagree with the status, but the stored fields never do. Example:
     * CONNECTING with rttMillis 120 and unstable true stores rtt -1, quality NONE and unstable
     * false, while keeping lineIndex and lineCount.
     */
    public ConnEvent(ConnIndicator.Status status, long rttMillis, ConnQuality quality, boolean pong, boolean unstable, boolean stopped,
                     int lineIndex, int lineCount) {
        this.status = status;
        // 连接中 / 断开时携带 线路序号 + 总线路数；已连接时只携带总线路数。
        boolean transient_ = (status == ConnIndicator.Status.CONNECTING || status == ConnIndicator.Status.DISCONNECTED);
        this.lineIndex = transient_ ? lineIndex : 0;
        this.lineCount = transient_ || status == ConnIndicator.Status.CONNECTED ? lineCount : 0;
        this.rttMillis = status == ConnIndicator.Status.CONNECTED ? rttMillis : -1;
        this.quality = status == ConnIndicator.Status.CONNECTED ? quality : ConnQuality.NONE;
        this.pong = pong;
        this.unstable = status == ConnIndicator.Status.CONNECTED && unstable;
        // This is the opposite gate to unstable. The two flags can never both be true, because one
        // needs CONNECTED and the other needs any other status.
        this.stopped = status != ConnIndicator.Status.CONNECTED && stopped;
        // Built from the gated fields rather than the arguments, so a non-CONNECTED event always
        // feeds -1 and NONE to ConnIndicator.
        this.pill = ConnIndicator.pillOf(status, this.rttMillis);
        this.dot = ConnIndicator.dotOf(status, this.rttMillis, this.quality);
        this.banner = ConnIndicator.bannerOf(status, this.unstable, this.stopped);
    }

    /**
     * 与另一个状态是否完全一致，用于过滤重复发布。
     */
    public boolean isSameAs(ConnEvent other) {
        // A null other counts as different, so comparing against a missing previous event always
        // reports a change.
        if (other == null) return false;
        return this.status == other.status
                && this.rttMillis == other.rttMillis
                && this.quality == other.quality
                && this.pong == other.pong
                && this.unstable == other.unstable
                && this.stopped == other.stopped
                && this.pill == other.pill
                && this.dot == other.dot
                && this.banner == other.banner
                && this.lineIndex == other.lineIndex
                && this.lineCount == other.lineCount;
    }

    @Override
    public String toString() {
        // The line part is left out whenever lineCount is 0, which the constructor forces for
        // every status other than CONNECTING, DISCONNECTED and CONNECTED.
        return "TioConnEvent{" + status
                + ", rtt=" + rttMillis + ", " + quality
                + (pong ? ", pong" : "")
                + (unstable ? ", unstable" : "")
                + (stopped ? ", stopped" : "")
                + ", pill=" + pill + ", dot=" + dot + ", banner=" + banner
                + (lineCount > 0 ? ", line=" + lineIndex + "/" + lineCount : "")
                + '}';
    }
}
