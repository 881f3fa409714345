package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stand-in for OkGo's cookie store (OkGo is not served by the registries): keeps cookies in memory
 * per host. A saved cookie replaces the one with the same name, domain and path; expired ones are
 * dropped when read.
 */
public class CookieStore {

    private final Map<String, List<Cookie>> cookiesByHost = new HashMap<>();

    public synchronized void saveCookie(HttpUrl url, Cookie cookie) {
        List<Cookie> cookies = cookiesByHost.get(url.host());
        if (cookies == null) {
            cookies = new ArrayList<>();
            cookiesByHost.put(url.host(), cookies);
        }
        for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            Cookie old = it.next();
            if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                    && old.path().equals(cookie.path())) {
                it.remove();
            }
        }
        cookies.add(cookie);
    }

    public synchronized List<Cookie> getCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> cookies = cookiesByHost.get(url.host());
        if (cookies == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() <= now) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
