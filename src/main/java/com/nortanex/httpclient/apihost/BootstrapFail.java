/*
 * Sorts a request failure into a kind and tells whether that kind is network-level: the six
 * transport kinds are, while HTTP and CANCELED are not.
 */
package com.nortanex.httpclient.apihost;

import com.nortanex.httpclient.utils.NetErrorKind;

import java.util.Locale;

/**
 * Why a bootstrap probe failed. Network-level kinds end a probe; HTTP ones get one GET retry.
 */
enum BootstrapFail {
    DNS(true),
    TIMEOUT(true),
    CONNECT(true),
    RESET(true),
    TLS(true),
    NETWORK(true),
    HTTP(false),
    CANCELED(false);

    private final boolean networkLevel;

    BootstrapFail(boolean networkLevel) {
        this.networkLevel = networkLevel;
    }

    boolean networkLevel() {
        return networkLevel;
    }

    /**
     * Example: a kind of "timeout" gives TIMEOUT, any kind starting with "http" gives HTTP, and a
     * kind matching no constant falls back to NETWORK.
     */
    static BootstrapFail classify(Throwable error) {
        String kind = NetErrorKind.classify(error);
        if (kind.startsWith("http")) {
            return HTTP;
        }
        try {
            return valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException other) {
            return NETWORK;
        }
    }
}
