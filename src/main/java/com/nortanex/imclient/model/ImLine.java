package com.nortanex.imclient.model;

import android.text.TextUtils;

import java.util.List;

/**
 * One IM server line: host, port and whether it speaks TLS.
 */
public class ImLine {

    public final String host;
    public final int port;
    public final boolean openSsl;

    public ImLine(String host, int port, boolean openSsl) {
        this.host = host;
        this.port = port;
        this.openSsl = openSsl;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(host) && port > 0 && port <= 65535;
    }

    public boolean matches(String ip, int port) {
        return this.port == port && host != null && host.equalsIgnoreCase(ip);
    }

    /**
     * The line after the one at ip:port, wrapping to the first; the first line when ip:port is not
     * in the list, null for an empty list.
     */
    public static ImLine nextAfter(List<ImLine> lines, String ip, int port) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).matches(ip, port)) {
                return lines.get((i + 1) % lines.size());
            }
        }
        return lines.get(0);
    }

    @Override
    public String toString() {
        return host + ":" + port + (openSsl ? " (ssl)" : "");
    }
}
