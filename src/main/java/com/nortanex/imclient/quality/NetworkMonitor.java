/*
 * Watches the system default network and tells the listener when availability flips, or when the
 * default network handle changes while staying available. System callbacks only stamp the time and
 * post to the main handler, where each event restarts a 300 ms debounce. The check then reads the
 * live state and compares it with the stored networkUp and activeNetwork baseline. The host can
 * overwrite that baseline with setNetworkUp, and wasEventWithin tells callers whether a callback
 * fired recently.
 */
package com.nortanex.imclient.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * 网络监控：监听系统网络变化，区分"恢复 / 断开 / 切换"，并对短时间内的多次回调做 300ms 防抖。
 * <p>
 * 系统回调只记录时刻，其余判定通过 {@link #handler}（主线程）串行执行。
 * 状态变化时通过 {@link NetworkChangeListener} 回调上层。
 */
public final class NetworkMonitor {

    private final Context context;
    private final NetworkChangeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConnectivityManager.NetworkCallback callback;
    private boolean networkUp;
    private String networkName = "";
    private Network activeNetwork;
    /**
     * Written in onNetworkEvent and read in wasEventWithin, which can run on different threads; -1
     * means no callback has arrived yet.
     */
    private volatile long lastNetworkEventAt = -1;

    public interface NetworkChangeListener {
        /**
         * 网络状态发生变化
         *
         * @param networkUp            当前网络是否可用
         * @param networkSwitch        网络保持可用但默认网络已更换
         * @param networkName          触发本次判定的网络事件名
         */
        void onNetworkChanged(boolean networkUp, boolean networkSwitch, String networkName);
    }

    public NetworkMonitor(Context context, NetworkChangeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // The baseline is read once here so the first debounced check has something to compare
        // against.
        this.networkUp = hasInternet();
        this.activeNetwork = currentNetwork();
    }

    // ---- 公开 API ----

    /**
     * 当前默认网络是否具备联网能力。拿不到 ConnectivityManager、能力信息或出错时视为可用。
     */
    public boolean hasInternet() {
        try {
            ConnectivityManager cm = connectivityManager();
            // Only a missing active network counts as offline. A missing manager, missing
            // capabilities or an exception all count as online.
            if (cm == null) return true;
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * 注册系统网络回调。重复调用幂等。
     */
    public void registerCallback() {
        // A non-null callback marks a live registration. A failed registration resets it to null,
        // so it can be retried.
        if (callback != null) return;
        ConnectivityManager cm = connectivityManager();
        if (cm == null) return;

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkEvent("onAvailable");
            }

            @Override
            public void onLost(Network network) {
                onNetworkEvent("onLost");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                onNetworkEvent("onCapabilitiesChanged");
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                onNetworkEvent(blocked ? "系统拦网" : "系统放开");
            }
        };

        try {
            // From API 24 the callback follows the system default network. Before that it listens
            // to networks with the internet capability, so events may come from a network that is
            // not the default.
            if (Build.VERSION.SDK_INT >= 24) {
                cm.registerDefaultNetworkCallback(callback);
            } else {
                NetworkRequest req = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(req, callback);
            }
        } catch (Exception e) {
            Log.w("TioConn", "注册网络回调失败，只能靠回前台 / 重连前实读", e);
            callback = null;
        }
    }

    /**
     * 注销系统网络回调
     */
    public void unregisterCallback() {
        // Removes the pending debounced check so no listener call follows unregistering.
        handler.removeCallbacks(networkCheckRunnable);
        ConnectivityManager cm = connectivityManager();
        if (cm != null && callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (Exception ignored) {
            }
        }
        callback = null;
    }

    /**
     * 由宿主同步网络可用性，并记录当前默认网络
     */
    public void setNetworkUp(boolean up) {
        this.networkUp = up;
        // Re-reading the network here means a later switch is judged against the network current
        // at this call.
        this.activeNetwork = currentNetwork();
    }

    /**
     * 最近一次网络回调是否发生在 {@code windowMs} 之内
     */
    public boolean wasEventWithin(long windowMs) {
        long last = lastNetworkEventAt;
        return last >= 0 && SystemClock.elapsedRealtime() - last <= windowMs;
    }

    // ---- 内部实现 ----

    private void onNetworkEvent(String name) {
        lastNetworkEventAt = SystemClock.elapsedRealtime();
        handler.post(() -> scheduleCheck(name));
    }

    /**
     * 防抖：累积网络事件，延后重新判定网络状态。须在主线程调用
     */
    private void scheduleCheck(String name) {
        // An event posted just before unregisterCallback is dropped, so no check follows it.
        if (callback == null) return;
        networkName = name;
        // Each event restarts the 300 ms delay and overwrites networkName. Example: onLost at 0 ms
        // and onAvailable at 100 ms give one check at 400 ms, named onAvailable.
        handler.removeCallbacks(networkCheckRunnable);
        handler.postDelayed(networkCheckRunnable, 300);
    }

    private final Runnable networkCheckRunnable = new Runnable() {
        @Override
        public void run() {
            boolean newState = hasInternet();
            Network newNetwork = currentNetwork();
            // 前后都可用但默认网络句柄已更换，视为网络切换
            boolean switched = newState && networkUp && newNetwork != null
                    && activeNetwork != null && !newNetwork.equals(activeNetwork);
            // recon and switched never both hold, because switched needs networkUp to equal
            // newState. Each check therefore reports at most one kind of change.
            boolean recon = newState != networkUp;
            networkUp = newState;
            // The baseline moves to the new state even when nothing is reported.
            activeNetwork = newNetwork;
            if (recon || switched) {
                Log.i("TioConn", "网络" + (recon ? (newState ? "恢复" : "断开") : "切换") + "（" + networkName + "）");
                listener.onNetworkChanged(newState, switched, networkName);
            }
        }
    };

    private Network currentNetwork() {
        try {
            ConnectivityManager cm = connectivityManager();
            return cm == null ? null : cm.getActiveNetwork();
        } catch (Exception ignored) {
            return null;
        }
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
