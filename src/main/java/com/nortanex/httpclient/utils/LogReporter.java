/*
 * Logs each report locally and then, when an API host is set, posts tag, msg and detail as a form
 * to the report endpoint on the shared OkHttp client without waiting for the result. Null fields
 * are sent as empty strings. Send failures, whether thrown while building the request or reported
 * by OkHttp, are only logged and never reach the caller.
 */
package com.nortanex.httpclient.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import tunnel.net.AppApiConfig;
import tunnel.net.AppHttpHolder;

/**
 * Sends a report (tag, message, detail) to the API server's report endpoint, in the background;
 * a report that can't be sent is only logged.
 */
public final class LogReporter {

    private LogReporter() {
    }

    public static void report(String tag, String msg, String detail) {
        String base = AppApiConfig.getApiHost();
        Log.i("LogReporter", "[" + tag + "] " + msg);
        // With no API host nothing is sent, and the log line above is the only record.
        if (TextUtils.isEmpty(base)) {
            return;
        }
        try {
            Request request = new Request.Builder()
                    .url(base + "/mytio/report/log.tio_x")
                    .post(new FormBody.Builder()
                            .add("tag", tag == null ? "" : tag)
                            .add("msg", msg == null ? "" : msg)
                            .add("detail", detail == null ? "" : detail)
                            .build())
                    .build();
            AppHttpHolder.getInstance().getHttpClient().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w("LogReporter", "report not sent: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The response is closed unread so its resources are released.
                    response.close();
                }
            });
        } catch (Throwable e) {
            Log.w("LogReporter", "report not sent: " + e);
        }
    }
}
