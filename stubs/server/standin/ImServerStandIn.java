package standin;

import com.nortanex.imclient.model.body.HeartbeatProbe;
import com.nortanex.imclient.model.body.wx.WxHandshakeResp;
import com.nortanex.imclient.model.body.wx.WxSessionOperReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenResp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tunnel.net.ImMessage;
import tunnel.net.MessageCodecImpl;

/**
 * Stand-in for the IM server (the project's own server, not available here): plain TCP on
 * 127.0.0.1 in the client's wire format (MessageCodecImpl). It answers 599 with 600 and a
 * WxHandshakeResp, echoes each 790 probe with its t (unless told to stop), answers 760 with 761,
 * keeps the last 710 session operation, records what arrives, and can push any packet to the
 * connected clients.
 */
public class ImServerStandIn implements Closeable {

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<ImMessage> received = new LinkedBlockingQueue<>();
    private volatile boolean echoProbes = true;
    private volatile WxSessionOperReq sessionOper;

    public ImServerStandIn() throws IOException {
        this(0);
    }

    /** Listens on the given port (0: any free one). */
    public ImServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "im-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void setEchoProbes(boolean echo) {
        echoProbes = echo;
    }

    public WxSessionOperReq sessionOper() {
        return sessionOper;
    }

    public int clientCount() {
        clients.removeIf(Socket::isClosed);
        return clients.size();
    }

    /** The next packet with this command that a client sent, waiting up to the given time. */
    public ImMessage await(int command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            ImMessage message = received.poll(left, TimeUnit.MILLISECONDS);
            if (message != null && message.getCommand() == command) {
                return message;
            }
        }
        return null;
    }

    /** Sends a packet to every connected client. */
    public void push(int command, Object body) {
        for (Socket client : clients) {
            send(client, new ImMessage((short) command, body));
        }
    }

    /** Drops every client connection, as a server restart would. */
    public void dropClients() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
    }

    @Override
    public void close() {
        closeQuietly(server);
        dropClients();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread reader = new Thread(() -> serve(client), "im-standin-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        MessageCodecImpl codec = new MessageCodecImpl();
        ByteBuffer pending = ByteBuffer.allocate(1 << 20);
        byte[] chunk = new byte[8192];
        try (InputStream in = client.getInputStream()) {
            int n;
            while ((n = in.read(chunk)) >= 0) {
                pending.put(chunk, 0, n);
                pending.flip();
                ImMessage message;
                while ((message = codec.decode(pending)) != null) {
                    answer(client, message);
                }
                pending.compact();
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void answer(Socket client, ImMessage message) {
        received.add(message);
        switch (message.getCommand()) {
            case 599:
                send(client, new ImMessage((short) 600, new WxHandshakeResp()));
                break;
            case 790:
                if (echoProbes) {
                    send(client, new ImMessage((short) 790, new HeartbeatProbe(((HeartbeatProbe) message.getBody()).t)));
                }
                break;
            case 760:
                send(client, new ImMessage((short) 761, new WxUpdateTokenResp()));
                break;
            case 710:
                sessionOper = (WxSessionOperReq) message.getBody();
                break;
            default:
                break;
        }
    }

    private static void send(Socket client, ImMessage message) {
        ByteBuffer frame = new MessageCodecImpl().encode(message);
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write(frame.array(), 0, frame.limit());
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
