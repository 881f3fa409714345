/*
 * Builds one OkHttpClient with fixed timeouts, a cookie jar over a CookieStore and the failover
 * interceptors, and exposes both. The failover interceptor is an application interceptor, so it
 * sees each call once; the tracking one is a network interceptor, so it runs only for requests
 * that reach the network.
 */
package com.nortanex.httpclient;

import com.lzy.okgo.cookie.store.CookieStore;
import com.nortanex.httpclient.apihost.ApiHostFailover;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The app's HTTP client: the failover interceptor watches every call to the API base, the tracking
 * network interceptor marks calls that got a connection, and cookies live in one CookieStore.
 */
public class HttpClient {

    private final CookieStore cookieStore = new CookieStore();
    private final OkHttpClient okHttpClient;

    public HttpClient() {
        // Connect times out after 15 seconds, reads and writes after 20.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Each cookie of a response is stored under that response's URL.
                        for (Cookie cookie : cookies) {
                            cookieStore.saveCookie(url, cookie);
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Cookies for a request come from the same store that saveFromResponse
                        // fills.
                        return cookieStore.getCookie(url);
                    }
                })
                .addInterceptor(ApiHostFailover.getFailoverInterceptor())
                .addNetworkInterceptor(ApiHostFailover.getTrackingInterceptor())
                .build();
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
