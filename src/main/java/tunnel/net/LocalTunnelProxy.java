/*
 * start binds a free loopback port and runs a daemon accept thread. Each accepted socket gets its
 * own daemon thread, which reads the request head, works out the target host and port, and passes
 * them to relay. relay opens a WebSocket to the active tunnel, waits up to 15 s for it to open,
 * then copies bytes in both directions. The socket read loop sends frames, and the WebSocket
 * listener writes incoming frames back to the socket. Every path ends in finish, which drops the
 * socket from the open set that close shuts down.
 */
package tunnel.net;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The HTTP proxy on 127.0.0.1 that the WebView is pointed at. Each CONNECT, or plain request with
 * an absolute URL, is carried over a WebSocket to the provider's active tunnel, opened as
 * TunnelRace probes it (?host=&amp;port=, Bearer token). Without a valid tunnel every request gets
 * 503, so nothing leaves the device directly.
 */
final class LocalTunnelProxy {

    private static final String TAG = "LocalTunnelProxy";
    /**
     * A head longer than 64 KiB raises an IOException in readHead, and the connection is closed
     * without a reply.
     */
    private static final int HEAD_LIMIT = 64 * 1024;

    private final TunnelProvider provider;
    private final OkHttpClient client;
    /**
     * Sockets that were accepted and not yet finished. It is a concurrent set because the accept
     * thread, connection threads and WebSocket callbacks all change it.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Tunnels that opened. failed counts tunnels that failed or timed out before opening. refused
     * counts requests answered 503 because no valid tunnel existed.
     */
    private final AtomicInteger opened = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger refused = new AtomicInteger();
    /**
     * Guarded by this object's monitor; null while the proxy is not listening.
     */
    private ServerSocket server;

    /**
     * @param client the client that opens the tunnel WebSockets; null for one of its own
     */
    LocalTunnelProxy(TunnelProvider provider, OkHttpClient client) {
        this.provider = provider;
        // The default client uses NO_PROXY so tunnel traffic never goes through a system proxy. A
        // read timeout of 0 disables read timeouts, so long-lived idle tunnels are not cut.
        this.client = client != null ? client : new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Starts listening and returns the port.
     */
    synchronized int start() throws IOException {
        // A repeated start returns the existing port and does not start a second accept thread.
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // The accept thread keeps its own socket, so its loop ends when that socket closes,
            // even if start later creates a new one.
            ServerSocket listening = server;
            Thread accept = new Thread(() -> acceptLoop(listening), "tunnel-proxy-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    synchronized void close() {
        if (server != null) {
            // Closing the server socket makes accept throw, which ends the accept loop. Closing
            // the client sockets below ends their read loops in relay.
            closeQuietly(server);
            server = null;
        }
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
        clients.clear();
    }

    /**
     * Whether the proxy still accepts connections, tried within the given time.
     */
    boolean isAlive(int timeoutMs) {
        ServerSocket listening;
        // Only the read of server is done under the lock, so a slow probe connect never blocks
        // start or close.
        synchronized (this) {
            listening = server;
        }
        if (listening == null || listening.isClosed()) {
            return false;
        }
        try (Socket probe = new Socket()) {
            // This is a real connection. The accept loop hands it to handle, which sees end of
            // stream once the probe closes and finishes it.
            probe.connect(new InetSocketAddress("127.0.0.1", listening.getLocalPort()), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    String getTunnelSummary() {
        TunnelEndpoint tunnel = provider.getActiveTunnel();
        // Example: "tunnel=tunnel.example.com open=2 opened=5 failed=1 refused=0".
        return "tunnel=" + (tunnel != null && tunnel.isValid() ? Uri.parse(tunnel.url).getHost() : "none")
                + " open=" + clients.size() + " opened=" + opened.get()
                + " failed=" + failed.get() + " refused=" + refused.get();
    }

    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                // The socket is added before its thread starts, so a close that runs in between
                // still closes it.
                clients.add(socket);
                Thread handler = new Thread(() -> handle(socket), "tunnel-proxy-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] head = readHead(in);
            // null means the client closed before sending a complete head.
            if (head == null) {
                finish(socket);
                return;
            }
            String text = new String(head, StandardCharsets.ISO_8859_1);
            // The head always ends in CRLFCRLF, so the first CRLF is always found. Example:
            // "CONNECT a.com:443 HTTP/1.1" splits into method, target and version.
            String[] request = text.substring(0, text.indexOf("\r\n")).split(" ");
            if (request.length < 3) {
                answer(out, "400 Bad Request");
                finish(socket);
                return;
            }
            // The tunnel is read once per connection, so a change of active tunnel only affects
            // later connections.
            TunnelEndpoint tunnel = provider.getActiveTunnel();
            if (tunnel == null || !tunnel.isValid()) {
                refused.incrementAndGet();
                answer(out, "503 Service Unavailable");
                finish(socket);
                return;
            }
            boolean connect = "CONNECT".equalsIgnoreCase(request[0]);
            String host;
            int port;
            byte[] firstBytes;
            if (connect) {
                // "a.com:8443" gives host a.com and port 8443, and "a.com" gives port 443. A port
                // that is not a number throws, and the socket is closed by the catch below without
                // a reply.
                int colon = request[1].lastIndexOf(':');
                host = colon > 0 ? request[1].substring(0, colon) : request[1];
                port = colon > 0 ? Integer.parseInt(request[1].substring(colon + 1)) : 443;
                firstBytes = new byte[0];
            } else {
                Uri target = Uri.parse(request[1]);
                // A plain request must carry an absolute URL. A bare "/x" has no host and gets
                // 400.
                if (target.getHost() == null) {
                    answer(out, "400 Bad Request");
                    finish(socket);
                    return;
                }
                host = target.getHost();
                port = target.getPort() > 0 ? target.getPort() : ("https".equals(target.getScheme()) ? 443 : 80);
                String path = target.getEncodedPath() == null || target.getEncodedPath().isEmpty() ? "/" : target.getEncodedPath();
                String query = target.getEncodedQuery();
                String originForm = path + (query == null ? "" : "?" + query);
                firstBytes = (request[0] + " " + originForm + " " + request[2] + text.substring(text.indexOf("\r\n")))
                        .replaceAll("(?i)\r\nProxy-Connection:[^\r]*", "")
                        .getBytes(StandardCharsets.ISO_8859_1);
            }
            relay(socket, tunnel, host, port, connect, firstBytes);
        } catch (IOException | RuntimeException e) {
            // Any parse or I/O failure closes the socket, and no status is written.
            Log.w(TAG, "proxy connection failed: " + e);
            finish(socket);
        }
    }

    private void relay(Socket socket, TunnelEndpoint tunnel, String host, int port, boolean connect,
                       byte[] firstBytes) throws IOException {
        OutputStream out = socket.getOutputStream();
        // The latch is released by onOpen or onFailure. The latch also makes the write of up[0] in
        // the callback thread visible after await returns.
        CountDownLatch ready = new CountDownLatch(1);
        boolean[] up = {false};
        // The tunnel URL's own query is replaced by the target host and port.
        Uri wsUri = Uri.parse(tunnel.url).buildUpon()
                .clearQuery()
                .appendQueryParameter("host", host)
                .appendQueryParameter("port", String.valueOf(port))
                .build();
        WebSocket ws = client.newWebSocket(new Request.Builder()
                .url(wsUri.toString())
                .header("Authorization", "Bearer " + tunnel.token)
                .build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                up[0] = true;
                ready.countDown();
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Tunnel bytes go straight to the local client. If that write fails, the WebSocket
                // is cancelled and the socket closed.
                try {
                    out.write(bytes.toByteArray());
                    out.flush();
                } catch (IOException e) {
                    webSocket.cancel();
                    finish(socket);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // When the far end starts closing, it is answered with the normal close code 1000
                // and the local socket is closed.
                webSocket.close(1000, null);
                finish(socket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure before opening releases the latch with up[0] still false, which leads
                // to 502. A failure after opening only closes the socket.
                ready.countDown();
                finish(socket);
            }
        });
        try {
            // A timeout or a failed open is counted in failed and answered with 502.
            if (!ready.await(15, TimeUnit.SECONDS) || !up[0]) {
                ws.cancel();
                failed.incrementAndGet();
                answer(out, "502 Bad Gateway");
                finish(socket);
                return;
            }
        } catch (InterruptedException e) {
            ws.cancel();
            finish(socket);
            return;
        }
        opened.incrementAndGet();
        // For CONNECT, the 200 reply tells the client to start its own TLS over this socket. For a
        // plain request, the rewritten head is sent as the first frame.
        if (connect) {
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } else {
            ws.send(ByteString.of(firstBytes));
        }
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[16 * 1024];
        try {
            int n;
            // readHead stops exactly at the blank line, so any request body bytes still in the
            // stream are sent by this loop. The loop ends at end of stream or when OkHttp refuses
            // a frame because the socket is closing or its send queue is full.
            while ((n = in.read(buffer)) > 0) {
                if (!ws.send(ByteString.of(buffer, 0, n))) {
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        // finish may already have run from a listener callback. Removing and closing the same
        // socket again is harmless.
        ws.close(1000, null);
        finish(socket);
    }

    /**
     * The request line and headers, up to the blank line; null at end of stream.
     */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int matched = 0;
        while ((b = in.read()) >= 0) {
            head.write(b);
            // matched counts how far the bytes have advanced through CRLFCRLF. A mismatching '\r'
            // restarts the count at 1, because it can begin a new terminator. Trace for
            // "\r\n\r\r\n\r\n": 1, 2, 3, then 1, 2, 3, 4.
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                return head.toByteArray();
            }
            // Checked after each byte is stored, so a head longer than HEAD_LIMIT fails here.
            if (head.size() > HEAD_LIMIT) {
                throw new IOException("request head too long");
            }
        }
        return null;
    }

    private static void answer(OutputStream out, String status) throws IOException {
        // The body is the lowercased status plus a newline, such as "503 service unavailable\n".
        // Its char count equals its byte count in ISO-8859-1, so Content-Length is exact.
        String body = status.toLowerCase(Locale.ROOT) + "\n";
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void finish(Socket socket) {
        // This can run more than once for the same socket, from different threads; removal and
        // close both tolerate repeats.
        clients.remove(socket);
        closeQuietly(socket);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
