/*
 * Forwards connection events from AbstractForwarder to an IMClientContext. Each event becomes a
 * task handed to a TaskExecutor, so the context's method runs later on the executor's thread
 * rather than inside the call that reported it. Every hook captures its argument when it is
 * called. The state hook maps four states to the matching context method. release() runs the base
 * release first and then shuts the executor down.
 */
package com.nortanex.imclient.client;

import java.nio.ByteBuffer;

import tunnel.net.Packet;
import tunnel.net.TaskExecutor;

class ThreadedForwarder<P extends Packet> extends AbstractForwarder<P> {

    private final IMClientContext<P> listener;
    private final TaskExecutor executor;

    ThreadedForwarder(IMClientContext<P> listener) {
        super(listener);
        this.listener = listener;
        executor = new TaskExecutor();
    }

    /**
     * Events already queued still run; the executor's thread ends after them.
     */
    @Override
    public synchronized void release() {
        // The method holds this object's lock, so a concurrent release waits until both steps are
        // done.
        super.release();
        executor.shutdown();
    }

    @Override
    protected void onStateChanged(final IMState state) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case CONNECTING:
                        listener.onConnecting();
                        break;
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected();
                        break;
                    case ERROR:
                        // getError() is read when the task runs, not when the state changed, so it
                        // returns whatever error the base holds at that moment.
                        listener.onError(getError());
                        break;
                    // Any other state still queues a task, but that task calls nothing.
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onSent(final P message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSent(message);
            }
        });
    }

    @Override
    protected void onSendFailed(final P message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSendFailed(message);
            }
        });
    }

    @Override
    protected void onFailed(final P message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(message);
            }
        });
    }

    @Override
    protected void onData(final ByteBuffer buffer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The listener gets this same buffer object, because nothing here copies it.
                listener.onData(buffer);
            }
        });
    }

    @Override
    protected void onHeartbeat() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onHeartbeat();
            }
        });
    }

    @Override
    protected void onReceive(final P message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(message);
            }
        });
    }
}
