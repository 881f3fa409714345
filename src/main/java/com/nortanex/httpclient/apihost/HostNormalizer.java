package com.nortanex.httpclient.apihost;

import okhttp3.HttpUrl;

/**
 * API host roots: "https://host[:port]" with no path, query or trailing slash. A bare host gets
 * https://; a given http:// stays.
 */
final class HostNormalizer {

    private HostNormalizer() {
    }

    /**
     * The root of a host, host:port or URL; "" when it can't be read.
     */
    static String normalize(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return "";
        }
        HttpUrl url = HttpUrl.parse(v.contains("://") ? v : "https://" + v);
        if (url == null) {
            return "";
        }
        String root = url.newBuilder().username("").password("").encodedPath("/").query(null).fragment(null)
                .build().toString();
        return root.substring(0, root.length() - 1);
    }

    static boolean isValid(String value) {
        return !normalize(value).isEmpty();
    }

    /**
     * The first host in a header value such as {@code "a.example.com", b.example.com}; null when it
     * holds none.
     */
    static String extractToken(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split("[,;\\s]+")) {
            String token = part.replace("\"", "").replace("'", "").trim();
            if (!token.isEmpty()) {
                return token;
            }
        }
        return null;
    }
}
