/*
 * Keeps one long-lived IM connection alive on Android by gating sends, reacting to inbound control
 * packets and deciding how and when to reconnect. Failures from onError or the ConnMonitor's
 * onLinkDead go to handleDisconnect, which asks ReconnectBackoff for a decision and then races the
 * other lines, steps to the next line, schedules a delayed reconnect, or stops retrying. Network
 * events from NetworkMonitor and foreground/background changes update networkAvailable and start a
 * fresh round through connectNow and resetRetryState. Each fresh round bumps lineRound so that
 * older line-race results are dropped. Much of this state handling is moved onto the main looper
 * by runOnMain and mainHandler, which also runs the delayed reconnect, link-check and
 * foreground-check tasks.
 */
package tunnel.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.client.BaseIMClient;
import com.nortanex.imclient.client.IMConfig;
import com.nortanex.imclient.client.IMState;
import com.nortanex.imclient.event.AppStatusEvent;
import com.nortanex.imclient.event.ConnEvent;
import com.nortanex.imclient.event.ImEventListener;
import com.nortanex.imclient.model.ImLine;
import com.nortanex.imclient.model.body.HeartbeatProbe;
import com.nortanex.imclient.model.body.MsgTip;
import com.nortanex.imclient.model.body.wx.WxFriendErrorNtf;
import com.nortanex.imclient.model.body.wx.WxSessionOperReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenResp;
import com.nortanex.imclient.quality.ConnMonitor;
import com.nortanex.imclient.quality.LineRacer;
import com.nortanex.imclient.quality.NetworkMonitor;
import com.nortanex.imclient.quality.ReconnectBackoff;
import com.nortanex.imclient.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * IM 长连接客户端：握手、断线重连、多线路切换，并跟踪网络与前后台状态。
 */
public abstract class ResilientConnection extends BaseIMClient {
    /**
     * Each inbound Packet is cast to ImMessage and passed to handleInbound; a packet of any other
     * type throws ClassCastException here.
     */
    @Override
    public void onReceive(Packet data) {
        handleInbound((ImMessage) data);
    }

    @Override
    public void onSent(Packet packet) {
        logOutgoing((ImMessage) packet);
    }

    @Override
    public boolean sendMessage(Packet data) {
        return sendMessage((ImMessage) data);
    }

    /**
     * The base client gets a blank ImMessage from MessageFactory as its protocol object.
     */
    @Override
    public Packet getProtocol() {
        return newMessage();
    }

    /**
     * Field initializers such as mainHandler, backoff and qualityCallback run before this body, so
     * qualityCallback is already non-null when ConnMonitor is built. The initial network flag and
     * offline start time are taken before ConnMonitor is built, so the tracker starts with the
     * same view.
     */
    public ResilientConnection() {
        netMonitor = new NetworkMonitor(com.blankj.utilcode.util.Utils.getApp(),
                (available, switched, name) -> onNetworkChanged(available, switched, name));
        networkAvailable = netMonitor.hasInternet();
        // 没网时记下断网起点
        if (!networkAvailable) {
            offlineSince = SystemClock.elapsedRealtime();
        }
        qualityTracker = new ConnMonitor(qualityCallback, isAppForeground(), networkAvailable);
        // Reconnection is driven by handleDisconnect, reconnectTask and connectNow, so the base
        // client's own auto-reconnect is switched off.
        setAutoReconnect(false);
        addCallback(new ImEventListener());

        // Listeners are registered last, so a callback that fires at once already sees the
        // monitors built.
        com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(appStatusListener);
        netMonitor.registerCallback();
    }

    /* App 当前是否在前台；出错按后台处理。 */
    private static boolean isAppForeground() {
        try {
            return com.blankj.utilcode.util.AppUtils.isAppForeground();
        } catch (Exception ignore) {
            return false;
        }
    }

    public ImMessage newMessage() {
        return MessageFactory.newMessage();
    }

    @Override
    public MessageCodec<ImMessage> getCodecFactory() {
        return new MessageCodecImpl();
    }

    @Override
    public MessageQueue<ImMessage> getHandlerFactory() {
        return messageQueue;
    }

    /**
     * A new state machine instance is returned on every call.
     */
    @Override
    public StateMachine getStateMachine() {
        return new StateMachineImpl();
    }

    /*
     * 发送前检查：没连接不许发；没握手时只许发握手请求（599）。
     */
    public boolean sendMessage(ImMessage pkg) {
        if (pkg == null) {
            LoggerUtils.log("包为空：不许发送");
            return false;
        }
        short command = pkg.getCode();
        Object body = pkg.getBody();
        if (!isConnected()) {
            LoggerUtils.log("没连接：不许发送");
            handleLinkCloseCode(command);
            return false;
        }
        if (!isHandshaking() && command != 599) {
            LoggerUtils.log("没有握手：不是握手请求，不许发送");
            handleLinkCloseCode(command);
            return false;
        }
        // 记住当前会话操作，握手成功后重发
        if (command == 710) {
            // The cast assumes a 710 body is always a WxSessionOperReq. Oper "1" stores the
            // request and "2" clears it; any other value leaves the stored one as it was.
            // handleInbound replays the stored request after command 600.
            WxSessionOperReq oper = (WxSessionOperReq) body;
            if ("1".equals(oper.oper)) {
                sessionOper = oper;
            } else if ("2".equals(oper.oper)) {
                sessionOper = null;
            }
        }
        return super.sendMessage(pkg);
    }

    @Override
    public void release() {
        super.release();
        messageQueue = null;
        tioHandshake = null;
        kickOutListener = null;
        eventBus = null;
        statHub = null;
        com.blankj.utilcode.util.AppUtils.unregisterAppStatusChangedListener(appStatusListener);
        netMonitor.unregisterCallback();
        mainHandler.removeCallbacks(foregroundCheckTask);
    }

    @Override
    public void onConnecting() {
        super.onConnecting();
        qualityTracker.start();
    }

    @Override
    public void onConnected() {
        // Before the base class handles the connect, the handshake token is swapped for its
        // initial token through updateToken.
        Handshake handshake = tioHandshake;
        if (handshake != null) {
            updateToken(handshake.getInitialToken());
        }
        super.onConnected();
        qualityTracker.publishState();
        backoff.recordFailure(SystemClock.elapsedRealtime());
    }

    /**
     * Only command 760 gets an extra detail log; every packet is still passed to the base onSent.
     */
    public void logOutgoing(ImMessage pkg) {
        short command = pkg.getCode();
        if (command == 760) {
            LoggerUtils.logDetail("更新token请求");
        }
        super.onSent(pkg);
    }

    /**
     * Handles the command-specific work first, then passes every packet to the base onReceive. For
     * command 600, qualityTracker.reconnect runs only after the base class has seen the packet.
     */
    public void handleInbound(ImMessage pkg) {
        short command = pkg.getCode();
        Object body = pkg.getBody();
        if (command == 600) {
            // From here sendMessage allows commands other than 599, and ConnMonitor reports the
            // link as up through isLinkUp.
            handshaking = true;
            // 握手成功说明其实有网
            if (!networkAvailable) {
                runOnMain(() -> onHandshakeDone());
            }
            WxSessionOperReq oper = sessionOper;
            if (oper != null) {
                sendMessage(MessageFactory.newSessionOper(oper));
            }
        } else if (command == 790) {
            if (body instanceof HeartbeatProbe) {
                qualityTracker.onProbeReply((HeartbeatProbe) body);
            }
        } else if (command == 701) {
            WxFriendErrorNtf ntf = (WxFriendErrorNtf) body;
            // Only the KICK_OUT code reaches the kick-out listener, and it passes along the
            // notice's own kick flag.
            if (ntf.getCode() == WxFriendErrorNtf.Code.KICK_OUT) {
                KickOutListener listener = kickOutListener;
                if (listener != null) {
                    listener.onKickOut(ntf.msg, ntf.getKickFlag());
                }
            }
        } else if (command == 16) {
            MsgTip tip = (MsgTip) body;
            // A tip with code 1 is also treated as a kick-out, always with the flag set to false.
            if (tip.code == 1) {
                KickOutListener listener = kickOutListener;
                if (listener != null) {
                    listener.onKickOut(tip.msg, false);
                }
            }
        } else if (command == 761) {
            LoggerUtils.logDetail("更新token响应: " + ((WxUpdateTokenResp) body).toString());
        }
        super.onReceive(pkg);
        if (command == 600) {
            qualityTracker.reconnect();
        }
    }

    /**
     * The flag is checked again on the main thread because it may have changed between the post
     * and the run. The name "握手成功" keeps setNetworkAvailable from forcing another reconnect.
     */
    private void onHandshakeDone() {
        if (!networkAvailable) {
            setNetworkAvailable(true, "握手成功", true);
        }
    }

    @Override
    public void onError(Exception e) {
        handshaking = false;
        super.onError(e);
        qualityTracker.resume();

        handleDisconnect(e, false, "连接出错: " + (e == null ? "null" : e.getClass().getSimpleName()));
    }

    @Override
    public void onDisconnected() {
        handshaking = false;
        super.onDisconnected();
        qualityTracker.resume();
    }

    public void setHandshake(Handshake handshake) {
        LoggerUtils.logDetail(handshake == null ? "TioHandshake null" : "TioHandshake set");
        this.tioHandshake = handshake;
    }

    public boolean isHandshaking() {
        return handshaking;
    }

    public void setKickOutListener(KickOutListener listener) {
        kickOutListener = listener;
    }

    public EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new EventBusImpl();
        }
        return eventBus;
    }

    public StatHub getStatHub() {
        if (statHub == null) {
            statHub = new StatHubImpl();
        }
        return statHub;
    }

    /* 换上新 token，并把新旧 token 发给服务端。 */
    public void updateToken(String newToken) {
        Handshake handshake = tioHandshake;
        String token;
        if (handshake != null) {
            token = handshake.getToken();
            tioHandshake.setToken(newToken);
        } else {
            token = null;
        }
        if (token != null) {
            ImMessage msg = MessageFactory.newMessage(
                    new WxUpdateTokenReq(newToken, token), (short) 760);
            ImClient.getInstance().sendMessage(msg);
        }
    }

    public ConnEvent getLinkStatus() {
        return qualityTracker.getState();
    }

    public void requestProbe(String reason) {
        qualityTracker.requestProbe(reason);
    }

    /**
     * Moves the restart onto the main thread so reconnectNow and the retry state are only touched
     * there.
     */
    public void postReconnect(String action) {
        runOnMain(() -> reconnectNow(action));
    }

    /* 放弃当前连接立即重连；正在连接中则不打断。 */
    private void reconnectNow(String reason) {
        if (getConfig() == null) {
            LoggerUtils.log("reconnectNow 忽略：没有服务器配置（未登录 / 已登出）("
                    + reason + ")");
            return;
        }
        resetRetryState(reason);
        if (getState() == IMState.CONNECTING) {
            LoggerUtils.log("reconnectNow：正在连接中，不打断 (" + reason + ")");
            return;
        }
        handshaking = false;
        qualityTracker.forceReconnect(reason);
        super.startHeartbeat();
    }

    @Override
    public void setConfig(IMConfig config) {
        super.setConfig(config);
        runOnMain(() -> applyServerConfig(config));
    }

    private void applyServerConfig(IMConfig config) {
        resetRetryState(config == null ? "清空服务器配置" : "设置服务器配置");
    }

    public void setLines(List<ImLine> serverLines) {
        runOnMain(() -> applyLines(serverLines));
    }

    /**
     * Replaces the list with only non-null lines that pass isValid; null input leaves it empty.
     * The backoff is told the new count, since both the line-race choice and its decisions depend
     * on how many lines exist.
     */
    private void applyLines(List<ImLine> sl) {
        lines.clear();
        if (sl != null) {
            // 只保留有效线路
            for (ImLine it : sl) {
                if (it != null && it.isValid()) {
                    lines.add(it);
                }
            }
        }
        backoff.setLineCount(lines.size());
        LoggerUtils.log("IM 线路 " + lines.size() + " 条: " + lines);
        qualityTracker.refreshState();
    }

    public void setImLineSwitchListener(ImLineSwitchListener listener) {
        imLineSwitchListener = listener;
    }

    public void setLinkTroubleListener(LinkTroubleListener listener) {
        linkTroubleListener = listener;
    }

    public void setReportListener(ReportListener listener) {
        this.reportListener = listener;
    }

    /* 当前线路在列表中的序号（从 1 起），找不到返回 0。 */
    private int currentLineIndex() {
        IMConfig c = getConfig();
        if (c == null) {
            return 0;
        }
        for (int i = 0; i < lines.size(); i++) {
            ImLine line = lines.get(i);
            if (line != null && line.matches(c.getRemoteIP(), c.getRemotePort())) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Exceptions from the listener are swallowed, so the reconnect flow that calls this keeps
     * going.
     */
    private void notifyLinkTrouble(String reason) {
        LinkTroubleListener l = linkTroubleListener;
        if (l == null) {
            return;
        }
        Log.i("TioConn", "长连接不对劲，让 app 层探一下 API 入口（" + reason + "）");
        try {
            l.onLinkTrouble(reason);
        } catch (Exception ignore) {
        }
    }

    /* 10 秒后仍未握手则通知 app 层。 */
    private void scheduleLinkCheck(String reason) {
        if (getConfig() == null || handshaking || linkTroubleListener == null) {
            return;
        }
        lastReason = reason;
        mainHandler.removeCallbacks(connectCheckTask);
        mainHandler.postDelayed(connectCheckTask, 10_000L);
    }

    /*
     * 断线处理：按退避策略决定立即重连、延迟重连、换线路或停止自动重连。
     */
    private void handleDisconnect(Exception error, boolean disconnect, String reason) {
        mainHandler.removeCallbacks(reconnectTask);
        if (getConfig() == null) {
            LoggerUtils.log("不重连：没有服务器配置（未登录 / 已登出 / 被踢）");
            return;
        }
        if (error instanceof RuntimeException) {
            LoggerUtils.log("不重连：运行时异常 " + error);
            return;
        }
        if (!precheck("断线时复查")) {
            backoff.clearFailure();
            Log.i("TioConn", "断线时手机没网：不计失败、不重试，等网络恢复（" + reason + "）");
            if (disconnect) {
                handshaking = false;
                super.disconnect();
            }
            return;
        }
        ReconnectBackoff.Decision dec = backoff.decide(SystemClock.elapsedRealtime());
        // 首次失败且有多条线路时并行探测其余线路
        if (dec.switchLine && dec.failures == 1 && !dec.stopRetry && lines.size() >= 2) {
            switchToOtherLines(disconnect, reason);
            return;
        }
        if (dec.switchLine) {
            switchToNextLine();
        }
        // Fires on the third failure and on every failure after it, not just once.
        if (dec.failures >= 3) {
            notifyLinkTrouble("长连接重连失败×" + dec.failures);
        }
        if (dec.stopRetry) {
            String msg = "自动重连 10 次都没连上（连续失败 " + dec.failures + " 次），停止自动重连；"
                    + "等用户点「重新连接」/ 回前台 / 网络恢复（" + reason + "）";
            Log.w("TioConn", msg);
            onStatusText(msg);
            qualityTracker.setLineSwitching(true);
            if (disconnect) {
                handshaking = false;
                super.disconnect();
            }
            return;
        }

        // When the socket is being closed the restart is immediate. After an error the restart
        // waits dec.delayMs; for example, 4500 ms shows as "4 秒" because of integer division.
        if (disconnect) {
            String msg = "第 " + dec.failures + " 次失败（" + reason + "），立即重连";
            Log.i("TioConn", msg);
            onStatusText(msg);
            handshaking = false;
            super.startHeartbeat();
        } else {
            String msg = "第 " + dec.failures + " 次失败（" + reason + "），" + dec.delayMs / 1000L + " 秒后重连";
            Log.i("TioConn", msg);
            onStatusText(msg);
            mainHandler.postDelayed(reconnectTask, dec.delayMs);
        }
    }

    /**
     * When there is no config, every line is a candidate; otherwise the line now in use is left
     * out. The round is captured before racing, so a result that arrives after a new round has
     * started is dropped in applyProbeResult. The race callback may come from another thread,
     * which is why onParallelProbeResult moves to main.
     */
    private void switchToOtherLines(boolean disconnect, String reason) {
        IMConfig c = getConfig();
        // 除当前线路外的候选线路
        List<ImLine> candidates = new ArrayList<>();
        for (ImLine line : lines) {
            if (c == null || !line.matches(c.getRemoteIP(), c.getRemotePort())) {
                candidates.add(line);
            }
        }
        if (disconnect) {
            handshaking = false;
            super.disconnect();
        }

        // 记下本轮序号，过期的探测结果作废
        int round = lineRound;
        String msg = "第 1 次失败（" + reason + "），并行探其余 "
                + candidates.size() + " 条线路选最快的";
        Log.i("TioConn", msg);
        onStatusText(msg);
        LineRacer.race(candidates, 3000, (winner, why) -> onParallelProbeResult(round, winner, why));
    }

    private void onParallelProbeResult(int round, ImLine winner, String why) {
        runOnMain(() -> applyProbeResult(round, why, winner));
    }

    /**
     * The result is dropped if any resetRetryState has run since the race began, if the user has
     * logged out, or if a connect or handshaken link already exists. With no winner, the code
     * falls back to the next line in order. After switching, it connects only if the network check
     * passes.
     */
    private void applyProbeResult(int round, String why, ImLine winner) {
        if (round != lineRound || getConfig() == null) {
            Log.i("TioConn", "并行选线结果作废：已开新一轮 / 已登出（" + why + "）");
            return;
        }
        IMState st = getState();
        if (st == IMState.CONNECTING || (st == IMState.CONNECTED && handshaking)) {
            Log.i("TioConn", "并行选线结果不用：别处已经在连（" + why + "）");
            return;
        }
        if (winner != null) {
            switchLine(winner, "并行选线胜出（" + why + "）");
        } else {
            String msg = "并行选线都没连上（" + why + "），按顺序换下一条";
            Log.w("TioConn", msg);
            onStatusText(msg);
            switchToNextLine();
        }
        if (!precheck("选线后复查")) {
            return;
        }
        connect();
    }

    /**
     * Does nothing without a config or when ImLine.nextAfter finds no next line.
     */
    private void switchToNextLine() {
        IMConfig c = getConfig();
        if (c == null) {
            return;
        }
        ImLine next = ImLine.nextAfter(lines, c.getRemoteIP(), c.getRemotePort());
        if (next == null) {
            return;
        }
        switchLine(next, "连不上");
    }

    /* 用目标线路的地址替换服务器配置，其余参数沿用旧配置。 */
    private void switchLine(ImLine target, String reason) {
        IMConfig old = getConfig();
        if (old == null) {
            return;
        }
        super.setConfig(new IMConfig.Builder(target.host, target.port)
                .setTimeout(old.getTimeout())
                .setReconnectInterval(old.getReconnectInterval())
                .setHeartBeatInterval(old.getHeartBeatInterval())
                .setOpenSsl(target.openSsl)
                .build());
        String msg = "线路 " + old.getRemoteIP() + ":" + old.getRemotePort()
                + " " + reason + "，换到 " + target + "（第 "
                + currentLineIndex() + "/" + lines.size() + " 条）";
        Log.w("TioConn", msg);
        onStatusText(msg);
        qualityTracker.refreshState();
        ImLineSwitchListener l = imLineSwitchListener;
        if (l != null) {
            try {
                l.onImLineSwitched(target);
            } catch (Exception ignore) {
            }
        }
    }

    /* 开始新一轮重连：取消待执行的重连，清零失败计数。 */
    private void resetRetryState(String reason) {
        mainHandler.removeCallbacks(reconnectTask);
        lineRound++;
        if (backoff.failureCount() > 0 || backoff.isGivenUp()) {
            Log.i("TioConn", "新一轮重连（" + reason + "），失败计数清零");
        }
        backoff.reset();
        qualityTracker.setLineSwitching(false);
    }

    /**
     * The retry state is reset even when the network check then fails and no connect is made. It
     * connects only when the client is neither connecting nor connected.
     */
    private void connectNow(String reason) {
        if (getConfig() == null) {
            return;
        }
        resetRetryState(reason);
        if (!precheck("新一轮前复查")) {
            return;
        }
        IMState s = getState();
        if (s != IMState.CONNECTING && s != IMState.CONNECTED) {
            Log.i("TioConn", "立即连接（" + reason + "）");
            connect();
        }
    }

    private void onSendWhileDown() {
        connectNow("发消息时没连着");
    }

    /**
     * Only these two command values trigger a reconnect when a send is refused.
     */
    private void handleLinkCloseCode(short command) {
        if (command == 602 || command == 606) {
            runOnMain(() -> onSendWhileDown());
        }
    }

    /**
     * On the main thread the action runs inline, so the caller sees its effects before this
     * returns; elsewhere it is queued on the main looper.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public void onAppBackgroundChanged(boolean isBackground) {
        LoggerUtils.log(String.format(Locale.getDefault(),
                "%s [App进入后台，自动断开连接]", isBackground ? "开启" : "关闭"));
    }

    /**
     * When the network goes down, the subclass hook runs before the state changes. When it comes
     * up, the state is set before connectNow, so precheck inside connectNow already sees the
     * network as available. A 10-second link check follows.
     */
    private void onNetworkChanged(boolean isAvailable, boolean isSwitch, String name) {
        String state = isAvailable ? (isSwitch ? "切换" : "可用") : "不可用";
        LoggerUtils.log("网络变化: " + state + "（" + name + "）");

        if (!isAvailable) {
            onNetworkDown();
            setNetworkAvailable(false, name, false);
            return;
        }

        onNetworkStatusText(state + "（" + name + "）");
        setNetworkAvailable(true, name, false);
        connectNow("网络" + state + ": " + name);
        scheduleLinkCheck("切网");
    }

    /*
     * 更新网络可用状态；check 为 true 表示此前把有网误判成了没网。
     */
    private void setNetworkAvailable(boolean up, String name, boolean check) {
        if (check && netMonitor.wasEventWithin(3000L)) {
            check = false;
        }

        boolean was = networkAvailable;
        networkAvailable = up;
        netMonitor.setNetworkUp(up);
        qualityTracker.setNetworkAvailable(up);
        long now = SystemClock.elapsedRealtime();

        if (!up) {
            if (was) {
                offlineSince = now;
                onStatusText("网络不可用（" + name + "）");
            }
            mainHandler.removeCallbacks(reconnectTask);
            scheduleForegroundCheck();
            return;
        }

        mainHandler.removeCallbacks(foregroundCheckTask);
        if (was) {
            return;
        }

        // Example: offlineSince 10000 and now 17500 gives 7 s. An unknown start of -1 yields -1
        // and prints "?".
        long offSec = offlineSince < 0 ? -1 : (now - offlineSince) / 1000L;
        offlineSince = -1;
        String msg = (check ? "纠正误判：记着没网其实有网（" : "网络恢复（") + name
                + "），记成没网持续 " + (offSec < 0 ? "?" : offSec + "s");
        Log.i("TioConn", msg);
        onStatusText(msg);

        // Corrections are reported (throttled). A normal recovery after at least 3 s with a
        // still-flagged handshake forces a reconnect, because the old socket is treated as stale.
        // An offSec of -1 never meets this test.
        if (check) {
            sendReport("判成没网其实有网（" + name + "）", msg
                    + "；前台=" + isAppForeground() + "；IM 状态=" + getState() + "；握手=" + handshaking);
        } else if (offSec >= 3 && handshaking && getConfig() != null && !"握手成功".equals(name)) {
            // 断网较久后恢复，旧连接视为作废
            postReconnect("断网 " + offSec + "s 后恢复，旧连接作废");
        }
    }

    /* 记着没网时再问一次系统；确实有网则纠正状态。 */
    private boolean precheck(String why) {
        if (networkAvailable) {
            return true;
        }
        if (!netMonitor.hasInternet()) {
            return false;
        }
        setNetworkAvailable(true, why, true);
        return true;
    }

    /* 没网且在前台时，3 秒后再复查一次。 */
    private void scheduleForegroundCheck() {
        mainHandler.removeCallbacks(foregroundCheckTask);
        if (!networkAvailable && isAppForeground()) {
            mainHandler.postDelayed(foregroundCheckTask, 3000);
        }
    }

    /* 上报异常，10 分钟内最多一次。 */
    private void sendReport(String title, String detail) {
        ReportListener l = reportListener;
        if (l == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastReportTime >= 0 && now - lastReportTime < 10 * 60_000L) {
            return;
        }
        lastReportTime = now;
        try {
            l.onReport(title, detail);
        } catch (Exception ignore) {
        }
    }

    /**
     * Posts AppStatusEvent(true) for background; onForeground posts false.
     */
    protected void onBackground(Activity activity) {
        new EventBusImpl().post(new AppStatusEvent(true));
    }

    protected void onForeground(Activity activity) {
        new EventBusImpl().post(new AppStatusEvent(false));
    }


    /**
     * Empty hooks that subclasses override to show status text, network status and network loss.
     */
    protected void onStatusText(String text) {
    }

    protected void onNetworkStatusText(String text) {
    }

    protected void onNetworkDown() {
    }

    public interface LinkTroubleListener {
        void onLinkTrouble(String reason);
    }

    public interface ImLineSwitchListener {
        void onImLineSwitched(ImLine line);
    }

    public interface ReportListener {
        void onReport(String title, String detail);
    }

    private MessageQueueImpl messageQueue = new MessageQueueImpl();

    private KickOutListener kickOutListener;

    private EventBus eventBus;

    private StatHub statHub;

    private ReportListener reportListener;

    private ImLineSwitchListener imLineSwitchListener;

    private LinkTroubleListener linkTroubleListener;

    /**
     * Holds only valid, non-null lines and is replaced in applyLines on the main thread.
     */
    private final List<ImLine> lines = new ArrayList<>();

    private String lastReason = "";

    /* 重连轮次，每开新一轮加一 */
    private int lineRound = 0;

    /**
     * -1 means no report has been sent yet.
     */
    private long lastReportTime = -1;

    private Handshake tioHandshake;

    private boolean pendingReconnect = false;

    private WxSessionOperReq sessionOper = null;

    /**
     * Set by command 600 and cleared on error, disconnect, forced reconnect and link death.
     */
    private boolean handshaking;


    private final ReconnectBackoff backoff = new ReconnectBackoff();


    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Time from elapsedRealtime when the network was last seen going down, or -1 when unknown or
     * back up.
     */
    private long offlineSince = -1;

    /**
     * volatile, so a read on any thread sees the latest written value.
     */
    private volatile boolean networkAvailable;

    private final com.blankj.utilcode.util.Utils.OnAppStatusChangedListener appStatusListener = new com.blankj.utilcode.util.Utils.OnAppStatusChangedListener() {
        @Override
        public void onForeground(Activity activity) {
            LoggerUtils.log(String.format(Locale.getDefault(),
                    "OnAppStatusChangedListener # onForeground (%s)", activity));
            ResilientConnection.this.onForeground(activity);
            boolean nowReal = netMonitor.hasInternet();
            if (nowReal != networkAvailable) {
                setNetworkAvailable(nowReal, "回前台", nowReal);
            } else if (!nowReal) {
                scheduleForegroundCheck();
            }
            qualityTracker.setForeground(true);
            connectNow("回前台");
            scheduleLinkCheck("回前台");
        }

        @Override
        public void onBackground(Activity activity) {
            LoggerUtils.log(String.format(Locale.getDefault(),
                    "OnAppStatusChangedListener # onBackground (%s)", activity));
            ResilientConnection.this.onBackground(activity);
            qualityTracker.setForeground(false);
            mainHandler.removeCallbacks(foregroundCheckTask);
            if (pendingReconnect) {
                disconnect();
            }
        }
    };


    private final ConnMonitor qualityTracker;


    private final NetworkMonitor netMonitor;

    /**
     * Runs after the backoff delay. It does nothing when logged out, offline after a recheck, or
     * already connecting or connected.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (getConfig() == null) {
                return;
            }
            if (!precheck("重连前复查")) {
                return;
            }
            IMState s = getState();
            if (s == IMState.CONNECTING || s == IMState.CONNECTED) {
                return;
            }
            connect();
        }
    };

    /**
     * Bridges ConnMonitor to this client: link-up means handshaken, probes go out through the
     * gated sendMessage, and events go on the lazily built event bus.
     */
    private final ConnMonitor.Host qualityCallback = new ConnMonitor.Host() {
        @Override
        public boolean isLinkUp() {
            return handshaking;
        }

        @Override
        public IMState getImState() {
            return ResilientConnection.this.getState();
        }

        @Override
        public boolean sendProbe(long sentAt) {
            return sendMessage(MessageFactory.newProbe(sentAt));
        }

        @Override
        public void onLinkDead(String reason) {
            handshaking = false;
            qualityTracker.forceReconnect(reason);
            handleDisconnect(null, true, reason);
        }

        @Override
        public void postEvent(Object payload) {
            getEventBus().post(payload);
        }

        @Override
        public void onWarning(String text) {
            ResilientConnection.this.onStatusText(text);
        }

        @Override
        public int getLineIndex() {
            return currentLineIndex();
        }

        @Override
        public int getLineCount() {
            return lines.size();
        }
    };

    /**
     * Fires 10 s after scheduleLinkCheck. It warns the app only if the user is still logged in,
     * still not handshaken, and the network check passes.
     */
    private final Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (getConfig() == null || handshaking || !precheck("长连接检查前复查")) {
                return;
            }
            notifyLinkTrouble(lastReason + "后长连接10s没连上");
        }
    };

    /**
     * Connects as soon as a recheck finds the network. Otherwise it reschedules itself through
     * scheduleForegroundCheck, which stops once the app is in the background.
     */
    private final Runnable foregroundCheckTask = new Runnable() {
        @Override
        public void run() {
            if (networkAvailable) {
                return;
            }
            if (precheck("前台复查")) {
                connectNow("前台复查发现有网");
            } else {
                scheduleForegroundCheck();
            }
        }
    };
}
