package com.nortanex.imclient.utils;

import android.util.Log;

/**
 * IM client logging: log always writes, logDetail only while debug is on.
 */
public final class LoggerUtils {

    private static volatile boolean debug;

    private LoggerUtils() {
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void log(Object message) {
        Log.i("TioIM", String.valueOf(message));
    }

    public static void logDetail(String message) {
        if (debug) {
            Log.d("TioIM", message);
        }
    }
}
