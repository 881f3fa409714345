package com.nortanex.imclient.client;

import com.nortanex.imclient.utils.LoggerUtils;
import com.nortanex.imclient.utils.Preconditions;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import tunnel.net.Packet;

/**
 * 提供 IM 的各种能力，可以设置连接配置、连接、重连、心跳、发送消息、接收消息、断开连接、释放等等
 */
public abstract class BaseIMClient<P extends Packet> implements IMClientContext<P> {

    private IMConfig config;

    private ThreadedForwarder<P> forwarder;
    /**
     * 已注册的回调
     */
    private List<IMCallback<P>> callbacks;

    public BaseIMClient() {
        forwarder = new ThreadedForwarder<>(this);
        callbacks = new CopyOnWriteArrayList<>();
        // setDebug is static, so creating any client turns debug logging off for all clients.
        setDebug(false);
    }

    /**
     * 设置配置
     *
     * @param config 配置
     */
    public void setConfig(IMConfig config) {
        this.config = config;
        LoggerUtils.log(Preconditions.checkNotNull(config, "IMConfig null"));
    }

    /**
     * 获取配置
     */
    @Override
    public IMConfig getConfig() {
        return config;
    }

    /**
     * 添加连接回调
     *
     * @param callback 回调
     */
    public void addCallback(IMCallback<P> callback) {
        // Null and already-registered callbacks (compared with equals) are ignored, so each
        // callback is notified once per event.
        if (callback != null && !callbacks.contains(callback)) {
            if (callbacks.add(callback)) {
                LoggerUtils.log(String.format(Locale.getDefault(), "IMCallback: (%d) %s",
                        callbacks.size(),
                        callbacks.toString()));
            }
        }
    }

    /**
     * 移除连接回调
     *
     * @param callback 回调
     */
    public void removeCallback(IMCallback<P> callback) {
        // Removing a null or unregistered callback does nothing and logs nothing.
        if (callback == null) return;
        if (callbacks.remove(callback)) {
            LoggerUtils.log(String.format(Locale.getDefault(), "IMCallback: (%d) %s",
                    callbacks.size(),
                    callbacks.toString()));
        }
    }

    /**
     * 获取连接状态
     *
     * @return 连接状态
     */
    public IMState getState() {
        // After release() there is no forwarder: events still queued then find the client
        // disconnected.
        ThreadedForwarder<P> current = forwarder;
        return current == null ? IMState.DISCONNECTED : current.getState();
    }

    /**
     * 是否已经连接成功？
     *
     * @return 是否已经连接成功
     */
    public boolean isConnected() {
        return getState() == IMState.CONNECTED;
    }

    /**
     * 连接 IM
     */
    public void connect() throws NullPointerException {
        forwarder.connect();
    }

    /**
     * 与 IM 进行断开连接
     */
    public void disconnect() {
        forwarder.disconnect();
    }

    /**
     * 设置是否开启自动重连
     *
     * @param autoReconnect 是否开启自动重连
     */
    public void setAutoReconnect(boolean autoReconnect) {
        // After release() the forwarder is null, so this and startHeartbeat do nothing.
        if (forwarder != null) {
            forwarder.setAutoReconnect(autoReconnect);
        }
    }

    /**
     * 开始心跳
     */
    public void startHeartbeat() {
        if (forwarder != null) {
            forwarder.startHeartbeat();
        }
    }

    /**
     * 停止任务
     */
    public void stopTasks() {
        forwarder.stopTasks();
    }

    /**
     * 发送消息
     *
     * @param packet 数据包
     */
    public boolean sendMessage(P packet) {
        return forwarder.send(packet);
    }

    /**
     * 设置 debug
     *
     * @param debug debug
     */
    public static void setDebug(boolean debug) {
        // Static: applies to logging for every client, not just this one.
        LoggerUtils.setDebug(debug);
    }

    /**
     * Callbacks run in registration order over a snapshot of the list, so a callback added or
     * removed during a pass takes effect from the next event. After release() nothing is called.
     */
    private void forEachCallback(CallbackConsumer<P> consumer) {
        List<IMCallback<P>> current = callbacks;
        if (current == null) {
            return;
        }
        for (IMCallback<P> callback : current) {
            consumer.accept(callback);
        }
    }

    /**
     * Each on* method below fans one event out to every registered callback on the calling thread.
     * When the event comes through ThreadedForwarder, that is its executor task.
     */
    @Override
    public void onConnecting() {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onConnecting();
            }
        });
    }

    @Override
    public void onConnected() {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onDisconnected();
            }
        });
    }

    @Override
    public void onError(final Exception error) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void onFailed(final P packet) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onFailed(packet);
            }
        });
    }

    @Override
    public void onSendFailed(final P packet) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onSendFailed(packet);
            }
        });
    }

    @Override
    public void onSent(final P packet) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onSent(packet);
            }
        });
    }

    @Override
    public void onData(final ByteBuffer buffer) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onData(buffer);
            }
        });
    }

    @Override
    public void onHeartbeat() {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onHeartbeat();
            }
        });
    }

    @Override
    public void onReceive(final P packet) {
        forEachCallback(new CallbackConsumer<P>() {
            @Override
            public void accept(IMCallback<P> callback) {
                callback.onReceive(packet);
            }
        });
    }

    @Override
    public void release() {
        // The null checks make a second release harmless. Clearing the list first means nothing
        // still holding the old list can reach the callbacks, not even the events of the closing
        // connection. Then the connection is closed and the forwarder's threads end.
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }
        if (forwarder != null) {
            forwarder.release();
        }
        config = null;
        forwarder = null;
    }
}
