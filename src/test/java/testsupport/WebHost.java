package testsupport;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The system WebView's part under Robolectric, which has none: proxy override support, the
 * ProxyController that keeps the override, and page loading through it (fetch). Test classes use
 * it with {@code @Config(shadows = {WebHost.Feature.class, WebHost.Controller.class},
 * instrumentedPackages = "androidx.webkit")}.
 */
public final class WebHost {

    private static volatile String proxyUrl;

    private WebHost() {
    }

    /** The proxy the app set for the WebView, as "http://127.0.0.1:port", or null. */
    public static String proxyUrl() {
        return proxyUrl;
    }

    /** Loads the URL as the WebView would: through the app's proxy override when one is set. */
    public static Response fetch(String url) throws IOException {
        OkHttpClient.Builder client = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS);
        String proxy = proxyUrl;
        if (proxy != null) {
            String hostPort = proxy.substring(proxy.indexOf("://") + 3);
            int colon = hostPort.lastIndexOf(':');
            client.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort.substring(0, colon),
                    Integer.parseInt(hostPort.substring(colon + 1)))));
        }
        return client.build().newCall(new Request.Builder().url(url).build()).execute();
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.PROXY_OVERRIDE.equals(feature);
        }
    }

    @Implements(ProxyController.class)
    public static class Controller {
        private static final ProxyController device = new ProxyController() {
            @Override
            public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                proxyUrl = config.getProxyRules().get(0).getUrl();
                executor.execute(listener);
            }

            @Override
            public void clearProxyOverride(Executor executor, Runnable listener) {
                proxyUrl = null;
                executor.execute(listener);
            }
        };

        @Implementation
        public static ProxyController getInstance() {
            return device;
        }

        @Resetter
        public static void reset() {
            proxyUrl = null;
        }
    }
}
