package com.nortanex.androidutils.util;

import tunnel.net.TunnelUrls;

/**
 * convert hands rewriting to TunnelUrls; identity returns the URL unchanged.
 */
public class UrlConverter {
    public static String convert(String url) {
        return TunnelUrls.rewrite(url);
    }

    public static String identity(String url) {
        return url;
    }
}
