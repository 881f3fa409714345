/*
 * Replaces a null string with an empty string.
 */
package com.nortanex.httpclient.utils;

/**
 * 空安全工具
 */
public class NullSafeUtils {

    /**
     * 空安全
     */
    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
