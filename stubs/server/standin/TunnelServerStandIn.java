package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for a tunnel server (the project's own server, not available here): a WebSocket
 * server on 127.0.0.1 (OkHttp's MockWebServer does the WebSocket) that checks the Bearer token,
 * connects to the ?host=&amp;port= it is given (loopback targets only, so nothing leaves this
 * machine), and relays the bytes both ways.
 */
public class TunnelServerStandIn implements Closeable {

    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final AtomicInteger relays = new AtomicInteger();

    public TunnelServerStandIn(String token) throws IOException {
        this(token, 0);
    }

    /** Listens on the given port (0: any free one). */
    public TunnelServerStandIn(String token, int port) throws IOException {
        this.token = token;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                String host = request.getRequestUrl().queryParameter("host");
                String port = request.getRequestUrl().queryParameter("port");
                if (host == null || port == null) {
                    return new MockResponse().setResponseCode(400);
                }
                return new MockResponse().withWebSocketUpgrade(new Relay(host, Integer.parseInt(port)));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
    }

    /** "ws://127.0.0.1:port/tunnel". */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/tunnel";
    }

    public String token() {
        return token;
    }

    /** How many relays have been opened. */
    public int relayCount() {
        return relays.get();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Relay extends WebSocketListener {
        private final String host;
        private final int port;
        private Socket socket;

        Relay(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Tests stay on this machine: only loopback targets are relayed.
            if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
                webSocket.close(1008, "only loopback targets here");
                return;
            }
            try {
                socket = new Socket(host, port);
            } catch (IOException e) {
                webSocket.close(1011, "connect failed");
                return;
            }
            relays.incrementAndGet();
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = socket.getInputStream()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        webSocket.send(ByteString.of(buffer, 0, n));
                    }
                } catch (IOException ignored) {
                }
                webSocket.close(1000, null);
            }, "tunnel-standin-pump");
            pump.setDaemon(true);
            pump.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes.toByteArray());
                out.flush();
            } catch (IOException | RuntimeException e) {
                webSocket.cancel();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closeSocket();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closeSocket();
        }

        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
