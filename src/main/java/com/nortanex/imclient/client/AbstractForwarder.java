/*
 * Runs one TCP connection at a time for an IM client, wrapped in TLS when configured. connect()
 * creates a Link whose thread connects, starts a writer, reports the link up, then reads and
 * decodes frames until the stream ends. Outgoing packets pass through the context's handler queue,
 * which send() and the heartbeat fill and the writer drains. State changes go through the
 * context's state machine, and onStateChanged fires only when the machine accepts the move. Link
 * callbacks compare their Link with the current one under the object lock, so events from a
 * replaced link are ignored. After a failure, connect() is scheduled again when auto-reconnect is
 * on.
 */
package com.nortanex.imclient.client;

import com.nortanex.imclient.utils.LoggerUtils;
import com.nortanex.imclient.utils.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tunnel.net.CodecFactory;
import tunnel.net.HandlerFactory;
import tunnel.net.Packet;
import tunnel.net.StateMachine;

/**
 * The socket engine behind BaseIMClient: connects to the config's host and port (TLS when openSsl)
 * within its timeout, reads frames with the client's codec, writes what send() queues in the
 * client's handler queue, beats with the client's protocol packet, and moves its state through the
 * client's state machine. Each connection is a Link with a reader and a writer thread; events of a
 * link that has been replaced are dropped.
 */
abstract class AbstractForwarder<P extends Packet> {

    private final IMClientContext<P> context;
    /**
     * One daemon thread runs both heartbeats and reconnects, so they never run at the same time;
     * after release() it accepts no new tasks.
     */
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(new Thread(r, "im-timer")));
    /**
     * Fetched lazily from the context on first use and then kept.
     */
    private StateMachine stateMachine;
    private volatile boolean autoReconnect = true;
    private volatile Exception error;
    /**
     * The current link, read and written only under the object lock, and null while disconnected.
     */
    private Link link;
    private ScheduledFuture<?> heartbeatTask;
    private ScheduledFuture<?> reconnectTask;

    protected AbstractForwarder(IMClientContext<P> context) {
        this.context = context;
    }

    public IMState getState() {
        return machine().getState();
    }

    public Exception getError() {
        return error;
    }

    /**
     * Starts a connection unless one is connecting or up. Throws NullPointerException without a
     * config.
     */
    public synchronized void connect() {
        IMState state = getState();
        // A scheduled reconnect that fires after a manual connect finds CONNECTING or CONNECTED
        // and does nothing.
        if (state == IMState.CONNECTING || state == IMState.CONNECTED) {
            return;
        }
        IMConfig config = Preconditions.checkNotNull(context.getConfig(), "IMConfig null");
        // A pending reconnect is cancelled so it cannot start a second link.
        cancel(reconnectTask);
        Link next = new Link(config);
        // Set before the thread starts, so the Link's callbacks find themselves current.
        link = next;
        moveTo(IMState.CONNECTING);
        daemon(new Thread(next::run, "im-link")).start();
    }

    /**
     * Closes the connection and stops the heartbeat and any pending reconnect.
     */
    public synchronized void disconnect() {
        // Tasks stop first, so no heartbeat or reconnect acts on the link being dropped.
        stopTasks();
        dropLink();
        moveTo(IMState.DISCONNECTED);
    }

    /**
     * Closes the connection for good and ends the timer thread.
     */
    public synchronized void release() {
        disconnect();
        // After shutdown the timer takes no new heartbeat or reconnect.
        timer.shutdown();
    }

    public synchronized void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        if (!autoReconnect) {
            cancel(reconnectTask);
        }
    }

    /**
     * (Re)starts the link and its heartbeat: a current connection is dropped (reported as
     * DISCONNECTED) and a new one begins at once; the heartbeat runs while it is up.
     */
    public synchronized void startHeartbeat() {
        stopTasks();
        dropLink();
        // When the machine accepts DISCONNECTED, connect() below gets past its
        // CONNECTING/CONNECTED guard.
        moveTo(IMState.DISCONNECTED);
        connect();
    }

    public synchronized void stopTasks() {
        cancel(heartbeatTask);
        cancel(reconnectTask);
        heartbeatTask = null;
        reconnectTask = null;
    }

    /**
     * Queues the packet for the writer; false when not connected or the queue refuses it.
     */
    public boolean send(P packet) {
        HandlerFactory<P> queue = context.getHandlerFactory();
        // A null packet or a state other than CONNECTED never reaches the queue; otherwise offer's
        // result is returned as is.
        return packet != null && getState() == IMState.CONNECTED && queue != null && queue.offer(packet);
    }

    protected abstract void onStateChanged(IMState state);

    protected abstract void onSent(P message);

    protected abstract void onSendFailed(P message);

    protected abstract void onFailed(P message);

    protected abstract void onData(ByteBuffer buffer);

    protected abstract void onHeartbeat();

    protected abstract void onReceive(P message);

    private synchronized StateMachine machine() {
        if (stateMachine == null) {
            stateMachine = context.getStateMachine();
        }
        return stateMachine;
    }

    private void moveTo(IMState state) {
        // Every caller holds the object lock, so onStateChanged also runs under it.
        if (machine().moveTo(state)) {
            onStateChanged(state);
        }
    }

    private static Thread daemon(Thread thread) {
        thread.setDaemon(true);
        return thread;
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            // cancel(false) lets a running heartbeat or reconnect finish instead of interrupting
            // it.
            task.cancel(false);
        }
    }

    /**
     * Closes the current link; packets still queued are reported as send failures.
     */
    private void dropLink() {
        Link old = link;
        link = null;
        if (old != null) {
            old.close();
        }
        // Draining after the close fails the packets queued for the old link, so the next link's
        // writer does not send them.
        HandlerFactory<P> queue = context.getHandlerFactory();
        if (queue != null) {
            for (P packet : queue.drain()) {
                onSendFailed(packet);
            }
        }
    }

    private synchronized void onLinkUp(Link up) {
        // A link replaced while it was still connecting is closed, and its success is ignored.
        if (link != up) {
            up.close();
            return;
        }
        error = null;
        moveTo(IMState.CONNECTED);
        long interval = up.config.getHeartBeatInterval();
        // A non-positive interval turns heartbeats off; with 30000, the first beat comes 30 s
        // after connecting and then every 30 s.
        if (interval > 0) {
            cancel(heartbeatTask);
            heartbeatTask = timer.scheduleWithFixedDelay(() -> beat(up), interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    private void beat(Link current) {
        HandlerFactory<P> queue = context.getHandlerFactory();
        synchronized (this) {
            // Only the current, connected link beats; the check is made under the lock and the
            // offer runs outside it.
            if (link != current || getState() != IMState.CONNECTED || queue == null) {
                return;
            }
        }
        if (queue.offer(context.getProtocol())) {
            onHeartbeat();
        }
    }

    private synchronized void onLinkFailed(Link failed, Exception cause) {
        // Failures from replaced or dropped links are ignored, including the reader and writer
        // errors that follow close().
        if (link != failed) {
            return;
        }
        LoggerUtils.log("IM link failed: " + cause);
        error = cause;
        cancel(heartbeatTask);
        dropLink();
        // The reconnect runs connect() after the config's reconnect interval, and connect()
        // returns early if a connection is already under way.
        moveTo(IMState.ERROR);
        if (autoReconnect) {
            reconnectTask = timer.schedule(this::connect, failed.config.getReconnectInterval(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One connection: its thread connects and then reads; a second thread writes.
     */
    private final class Link {
        final IMConfig config;
        /**
         * Captured when the link is made, and shared by its reader and writer.
         */
        final CodecFactory<P> codec = context.getCodecFactory();
        final Socket socket = new Socket();
        private volatile boolean closed;
        private Thread writer;

        Link(IMConfig config) {
            this.config = config;
        }

        void run() {
            InputStream in;
            try {
                // Plain TCP connect within the config timeout; TLS is layered on the connected
                // socket with autoClose true, so closing one closes both.
                socket.connect(new InetSocketAddress(config.getRemoteIP(), config.getRemotePort()), config.getTimeout());
                Socket stream = socket;
                if (config.isOpenSsl()) {
                    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, config.getRemoteIP(), config.getRemotePort(), true);
                    ssl.startHandshake();
                    stream = ssl;
                }
                in = stream.getInputStream();
                OutputStream out = stream.getOutputStream();
                // The writer starts before onLinkUp, so it is already draining when send() starts
                // accepting packets.
                writer = daemon(new Thread(() -> write(out), "im-writer"));
                writer.start();
            } catch (IOException | RuntimeException e) {
                // RuntimeExceptions, such as an out-of-range port from InetSocketAddress, are
                // wrapped, so this path always reports an IOException.
                onLinkFailed(this, e instanceof IOException ? e : new IOException(e));
                return;
            }
            onLinkUp(this);
            read(in);
        }

        private void read(InputStream in) {
            ByteBuffer pending = ByteBuffer.allocate(16 * 1024);
            byte[] chunk = new byte[8192];
            try {
                int n;
                while ((n = in.read(chunk)) >= 0) {
                    // onData gets a copy of the raw chunk, so the next read does not overwrite it.
                    onData(ByteBuffer.wrap(chunk.clone(), 0, n));
                    // The buffer grows when the chunk does not fit. With 12000 bytes pending in
                    // the 16384-byte buffer and an 8192-byte chunk, it becomes (12000+8192)*2 =
                    // 40384 bytes.
                    if (pending.remaining() < n) {
                        ByteBuffer bigger = ByteBuffer.allocate((pending.position() + n) * 2);
                        pending.flip();
                        bigger.put(pending);
                        pending = bigger;
                    }
                    pending.put(chunk, 0, n);
                    // Flipped for decoding, where decode returns null once no full frame is left;
                    // compact then keeps a partial frame's bytes for the next read.
                    pending.flip();
                    try {
                        P packet;
                        while ((packet = codec.decode(pending)) != null) {
                            onReceive(packet);
                        }
                    } catch (RuntimeException bad) {
                        // A decode error becomes an IOException, which ends the link through
                        // onLinkFailed below.
                        throw new IOException("bad frame", bad);
                    } finally {
                        pending.compact();
                    }
                }
                // read() returned -1, so the server closed the stream.
                onLinkFailed(this, new EOFException("closed by server"));
            } catch (IOException e) {
                // Errors after close() are expected and not reported.
                if (!closed) {
                    onLinkFailed(this, e);
                }
            }
        }

        private void write(OutputStream out) {
            HandlerFactory<P> queue = context.getHandlerFactory();
            while (!closed && queue != null) {
                P packet;
                try {
                    packet = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                // A packet taken just as the link closed is failed, not written.
                if (closed) {
                    onSendFailed(packet);
                    return;
                }
                ByteBuffer frame;
                try {
                    frame = codec.encode(packet);
                } catch (RuntimeException e) {
                    // An encode error fails only that packet, and the writer carries on.
                    onFailed(packet);
                    continue;
                }
                try {
                    // Writes the frame's remaining bytes from its backing array, so encode must
                    // return an array-backed buffer.
                    out.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
                    out.flush();
                    onSent(packet);
                } catch (IOException e) {
                    onSendFailed(packet);
                    // A write error fails the packet and then the whole link.
                    onLinkFailed(this, e);
                    return;
                }
            }
        }

        void close() {
            // closed is set first, so the reader and writer see it when the interrupt or socket
            // close wakes them.
            closed = true;
            if (writer != null) {
                writer.interrupt();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
