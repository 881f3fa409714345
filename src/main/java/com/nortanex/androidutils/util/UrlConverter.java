package com.nortanex.androidutils.util;

import tunnel.net.AppApiConfig;

/**
 * convert resolves the URL against the API base with AppApiConfig; identity returns the URL unchanged.
 */
public class UrlConverter {
    public static String convert(String url) {
        return AppApiConfig.resolve(url);
    }

    public static String identity(String url) {
        return url;
    }
}
