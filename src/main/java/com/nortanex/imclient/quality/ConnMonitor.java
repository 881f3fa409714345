/*
 * Turns probe replies, probe timeouts, foreground and network changes, and line switching into
 * ConnEvent snapshots. It posts a snapshot through Host whenever it differs from the last one.
 * Every public entry point goes through runOnMain, so fields change only on the main looper, in
 * posting order. Each probe is sent by the host, tracked by ConnProbeTracker and given a timeout
 * tagged with timerToken, and a 10-second heartbeat keeps probing while active and the link is up.
 * Two consecutive losses stop the heartbeat and report the link dead. A loss timer republishes
 * after 3050 ms so the disconnected duration can change the status.
 */
package com.nortanex.imclient.quality;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.nortanex.imclient.client.IMState;
import com.nortanex.imclient.event.ConnEvent;
import com.nortanex.imclient.model.body.HeartbeatProbe;

/**
 * 连接监控器：维护测速与断连计时，把连接状态合成为 UI 使用的 {@link ConnEvent}，经 {@link Host} 发布。
 * <p>
 * 线程：所有公开入口内部切到主线程执行；测速超时任务用 {@link #timerToken} 作 token，方便一次性取消。
 */
public final class ConnMonitor {

    /**
     * 宿主接口。
     */
    public interface Host {
        /**
         * 发布连接状态事件
         */
        void postEvent(Object event);

        /**
         * 连续测速无回包、判定连接已死时调用
         */
        void onLinkDead(String message);

        /**
         * 底层连接是否存活
         */
        boolean isLinkUp();

        /**
         * 发出该测速包；返回 false（未发出）时只记录、不登记超时
         */
        boolean sendProbe(long sentAt);

        /**
         * IM 连接状态
         */
        IMState getImState();

        /**
         * 发布警告
         */
        void onWarning(String message);

        /**
         * 当前线路序号
         */
        int getLineIndex();

        /**
         * 总线路数
         */
        int getLineCount();
    }

    private final Host host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConnProbeTracker probeTracker = new ConnProbeTracker();
    /**
     * Every probe-timeout message carries this tag, so removeCallbacksAndMessages(timerToken)
     * drops all pending timeouts at once without touching heartbeatTask or timeoutTask.
     */
    private final Object timerToken = new Object();

    // ---- 状态（仅主线程访问） ----
    private boolean active;          // 是否允许测速（前台）
    private boolean networkAvailable; // 网络可用性
    private long lossStartMillis;    // 断连计时起点，-1 表示未计时
    /**
     * Fed both to ConnIndicator.statusOf and, in buildState, to ConnEvent as its stopped flag.
     */
    private boolean lineSwitching;
    /**
     * The last event handed to the host. publish compares against it to drop repeats, and getState
     * returns it.
     */
    private ConnEvent lastState;


    // ---- 公开 API（任意线程可调，内部转主线程） ----

    public ConnMonitor(Host host, boolean active, boolean networkAvailable) {
        this.lossStartMillis = -1;
        this.lineSwitching = false;
        this.host = host;
        this.active = active;
        this.networkAvailable = networkAvailable;
    }

    /**
     * 进入业务：清空测速、开始断连计时，并发布一次状态
     */
    public void start() {
        runOnMain(() -> startInternal());
    }

    private void startInternal() {
        // startTimeout only arms the loss timer when none is running, so calling start during an
        // ongoing loss keeps the original start time.
        cancelProbes();
        startTimeout();
        publish();
    }

    /**
     * 重连：清空测速与断连计时并发布状态，活跃时立即测速
     */
    public void reconnect() {
        runOnMain(() -> reconnectInternal());
    }

    private void reconnectInternal() {
        cancelProbes();
        // Unlike start and resume, this clears the loss timer outright. The disconnected duration
        // goes back to -1, and the next startTimeout counts from that moment.
        lossStartMillis = -1;
        mainHandler.removeCallbacks(timeoutTask);
        publish();
        if (active) {
            // schedulePing is called directly, so this probe skips probeIfDue's in-flight and
            // 2-second checks.
            schedulePing("handshake");
            scheduleHeartbeat();
        }
    }

    /**
     * 前台恢复：清空测速、开始断连计时，并发布一次状态
     */
    public void resume() {
        runOnMain(() -> resumeInternal());
    }

    private void resumeInternal() {
        cancelProbes();
        startTimeout();
        publish();
    }

    /**
     * 测速回包：计算 rtt 并发布状态
     */
    public void onProbeReply(HeartbeatProbe probe) {
        if (probe == null) {
            return;
        }
        runOnMain(() -> handleProbeReply(probe));
    }

    private void handleProbeReply(HeartbeatProbe probe) {
        long rttMillis = probeTracker.onReply(probe.t, SystemClock.elapsedRealtime(), System.currentTimeMillis());
        // A negative rtt marks a reply the tracker does not match; it is only logged, and no event
        // is published.
        if (rttMillis < 0) {
            Log.w("TioConn", "忽略不认识的测速回包 t=" + probe.t);
            return;
        }

        Log.d("TioConn", "rtt=" + rttMillis + "ms " + probeTracker.quality() + (probeTracker.isUnstable() ? " unstable" : ""));

        publish();
    }

    /**
     * 强制重连：通知宿主警告，清空测速、开始断连计时并发布状态。
     *
     * @param reason 日志打印用的原因描述
     */
    public void forceReconnect(String reason) {
        runOnMain(() -> forceReconnectInternal(reason));
    }

    private void forceReconnectInternal(String reason) {
        Log.i("TioConn", "强制重连：" + reason);
        host.onWarning("ConnMonitor 强制重连：" + reason);
        cancelProbes();
        startTimeout();
        publish();
    }

    /**
     * 前台开关：关闭时停止测速，开启时若连接存活立即测速；随后发布状态
     */
    public void setForeground(boolean value) {
        runOnMain(() -> applyForeground(value));
    }

    private void applyForeground(boolean on) {
        this.active = on;
        if (on) {
            if (host.isLinkUp()) {
                probeIfDue("foreground", true);
            }
        } else {
            cancelHeartbeat();
            // Removes pending timeouts and clears pending probes, so a probe sent before going to
            // the background is never counted as lost.
            mainHandler.removeCallbacksAndMessages(timerToken);
            probeTracker.clearPending();
        }
        publish();
    }

    // ---- 宿主侧通知 API ----

    /**
     * 宿主状态变化后手动发布一次状态
     */
    public void publishState() {
        runOnMain(() -> publish());
    }

    /**
     * 网络可用性变化：更新并发布状态，恢复时立即测速
     */
    public void setNetworkAvailable(boolean networkUp) {
        runOnMain(() -> applyNetworkAvailable(networkUp));
    }

    private void applyNetworkAvailable(boolean networkUp) {
        this.networkAvailable = networkUp;
        // Publishing comes first so the new availability shows even when no probe follows, for
        // example while inactive or with the link down.
        publish();
        if (networkUp && active && host.isLinkUp()) {
            probeIfDue("network", true);
        }
    }

    /**
     * 重新发布一次状态
     */
    public void refreshState() {
        runOnMain(() -> publish());
    }

    /**
     * 按需测速：距上次测速不足 2 秒时跳过
     */
    public void requestProbe(String reason) {
        runOnMain(() -> requestProbeInternal(reason));
    }

    private void requestProbeInternal(String reason) {
        probeIfDue(reason, false);
    }

    /**
     * 切线标记，变化后发布状态
     */
    public void setLineSwitching(boolean on) {
        runOnMain(() -> applyLineSwitching(on));
    }

    private void applyLineSwitching(boolean on) {
        this.lineSwitching = on;
        publish();
    }

    /**
     * 当前 UI 生命周期状态快照
     */
    public ConnEvent getState() {
        ConnEvent cur = this.lastState;
        // Before the first publish there is no stored event, so one is built on the spot and not
        // saved.
        return cur != null ? cur : buildState();
    }

    // ---- 测速 ----

    private void probeIfDue(String reason, boolean force) {
        if (!active || !host.isLinkUp()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A probe in flight blocks a new one even when forced; force only skips the 2-second
        // spacing. Example: if the last probe was 1500 ms ago and none is in flight, requestProbe
        // skips, while the foreground and network paths still send.
        if (probeTracker.isProbeInFlight(now)) {
            return;
        }
        if (!force && probeTracker.millisSinceLastProbe(now) < 2_000) {
            return;
        }
        schedulePing(reason);
        // Rescheduling here pushes the next interval probe a full 10 seconds past this one.
        scheduleHeartbeat();
    }

    private void schedulePing(String reason) {
        if (!active || !host.isLinkUp()) {
            return;
        }
        long sentAt = probeTracker.beginProbe(System.currentTimeMillis(), SystemClock.elapsedRealtime());
        if (!host.sendProbe(sentAt)) {
            // 未发出的测速只记录，不登记超时
            probeTracker.recordSkipped(sentAt);
            return;
        }
        // 5 秒内无回包按丢失处理
        mainHandler.postAtTime(() -> onPingTimeout(sentAt), timerToken, SystemClock.uptimeMillis() + ConnProbeTracker.PROBE_TIMEOUT_MS);
    }

    private void onPingTimeout(long sentAt) {
        ConnProbeTracker.LossResult result = probeTracker.onProbeLost(sentAt);
        if (result == ConnProbeTracker.LossResult.IGNORED) return;

        String msg = "测速 5 秒无回包，连续丢失 " + probeTracker.lossCount() + "/2";
        Log.w("TioConn", msg);
        host.onWarning("ConnMonitor " + msg);
        publish();

        if (result == ConnProbeTracker.LossResult.DEAD) {
            // 判定连接已死：停心跳并通知宿主
            cancelHeartbeat();
            host.onLinkDead("连续 2 次测速无回包，判定连接已死");
        } else {
            // 首次丢失：补测一次以复核，心跳也顺延
            schedulePing("retry-after-loss");
            scheduleHeartbeat();
        }
    }

    private void cancelProbes() {
        cancelHeartbeat();
        mainHandler.removeCallbacksAndMessages(timerToken);
        probeTracker.reset();
    }


    // ---- 心跳测速 ----

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            schedulePing("interval");
            scheduleHeartbeat();
        }
    };

    private void scheduleHeartbeat() {
        // Removing first keeps at most one heartbeat queued, however many paths call this.
        mainHandler.removeCallbacks(heartbeatTask);
        if (active && host.isLinkUp()) {
            mainHandler.postDelayed(heartbeatTask, 10000L);
        }
    }

    private void cancelHeartbeat() {
        mainHandler.removeCallbacks(heartbeatTask);
    }


    // ---- 断连计时 ----

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            publish();
        }
    };

    /**
     * 若未在计时，记录断连起点并在 3050ms 后重新发布状态；计时期间再次调用无效
     */
    private void startTimeout() {
        // lossStartMillis stays set after the timer fires, and only reconnect clears it. So later
        // start, resume or forceReconnect calls keep counting from the first loss.
        if (lossStartMillis < 0) {
            lossStartMillis = SystemClock.elapsedRealtime();
            mainHandler.removeCallbacks(timeoutTask);
            mainHandler.postDelayed(timeoutTask, 3050L);
        }
    }

    // ---- 内部实现（主线程串行） ----

    private ConnEvent buildState() {
        boolean linkUp = host.isLinkUp();
        // The duration is -1 while the link is up or no loss timer is running. Example: timer
        // started at 10000, now 13100 → 3100.
        long disconnectedDurationMillis = linkUp || lossStartMillis < 0 ? -1 : SystemClock.elapsedRealtime() - lossStartMillis;
        ConnIndicator.Status status = ConnIndicator.statusOf(networkAvailable, linkUp, disconnectedDurationMillis, lineSwitching);
        // lineSwitching is passed as the stopped argument, so the event's stopped flag shows line
        // switching whenever the status is not CONNECTED.
        return new ConnEvent(status, probeTracker.rttMillis(), probeTracker.quality(), probeTracker.hasPong(), probeTracker.isUnstable(), lineSwitching, host.getLineIndex(), host.getLineCount());
    }

    private void publish() {
        ConnEvent cur = buildState();
        // A null lastState never matches, so the first call always posts.
        if (cur.isSameAs(lastState)) {
            return;
        }
        ConnEvent prev = lastState;
        // 仅在状态或横幅变化时打日志
        if (prev == null || prev.status != cur.status || prev.banner != cur.banner) {
            Log.i("TioConn", cur + " (imState=" + host.getImState() + ")");
        }
        lastState = cur;
        host.postEvent(cur);
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs at once. From other threads it is queued, so those
        // calls return before the action takes effect.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
