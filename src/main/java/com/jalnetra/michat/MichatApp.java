/*
 * Sets up the shared libraries when the process starts, then picks the API host and, when IM lines
 * are configured, connects the IM client. onCreate runs the steps in a fixed order: utility and
 * image setup first, then the failover listener and host resolution, then startIm. startIm reads
 * its settings from system properties and leaves IM off when no host:port item parses.
 */
package com.jalnetra.michat;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.nortanex.androidutils.util.OkHttpImageFetcher;
import com.nortanex.androidutils.util.RequestTimingListener;
import com.nortanex.androidutils.widget.Toaster;
import com.nortanex.httpclient.apihost.ApiHostFailover;
import com.nortanex.httpclient.apihost.ApiHostResolver;
import com.nortanex.httpclient.utils.LogReporter;
import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.client.IMConfig;
import com.nortanex.imclient.model.ImLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tunnel.net.EmojiImageLoader;
import tunnel.net.Handshake;
import tunnel.net.TunnelWebProxy;

/**
 * Starts and joins the app's parts. Settings are system properties: michat.api.host (the default
 * API host), michat.doh.servers, michat.im.lines ("host:port,host:port"), michat.im.ssl,
 * michat.im.token and michat.allow.direct.
 */
public class MichatApp extends Application {

    private static final String TAG = "MichatApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything else because Toaster reaches the application through Utils.getApp.
        Utils.init(this);
        // Images load through the OkHttp fetcher with request timing, buffer memory chunks and the
        // Java transcoder, with native code turned off.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(new OkHttpImageFetcher())
                .setRequestListeners(Collections.singleton(new RequestTimingListener()))
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
        EmojiImageLoader.getInstance().setContext(this);
        TunnelWebProxy.getInstance();

        ApiHostFailover.setListener((oldBase, newBase, reason) ->
                Log.w(TAG, "API base " + oldBase + " -> " + newBase + " (" + reason + ")"));
        ApiHostResolver.resolve(null, (apiHost, resolved) ->
                Log.i(TAG, "API host " + apiHost + (resolved ? "" : " (kept)")));
        startIm();
    }

    private void startIm() {
        boolean ssl = Boolean.parseBoolean(System.getProperty("michat.im.ssl", "false"));
        List<ImLine> lines = new ArrayList<>();
        // Items split on commas, semicolons or whitespace; an unset property yields one empty
        // item, which has no colon and is skipped.
        for (String item : System.getProperty("michat.im.lines", "").split("[,;\\s]+")) {
            // The last colon splits host from port, so "a.example.com:5222" gives host
            // a.example.com and port 5222; colon > 0 drops an item like ":5222" that has no host.
            int colon = item.lastIndexOf(':');
            if (colon > 0) {
                try {
                    // The same ssl flag applies to every line; a non-numeric port is logged and
                    // only that item is skipped.
                    lines.add(new ImLine(item.substring(0, colon), Integer.parseInt(item.substring(colon + 1)), ssl));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad IM line " + item);
                }
            }
        }
        if (lines.isEmpty()) {
            Log.i(TAG, "no IM lines set, IM stays off");
            return;
        }
        ImClient im = ImClient.getInstance();
        ImLine first = lines.get(0);
        // The first parsed line seeds the config; the full list is handed over on the next line.
        im.setConfig(new IMConfig.Builder(first.host, first.port).setOpenSsl(first.openSsl).build());
        im.setLines(lines);
        String token = System.getProperty("michat.im.token", "");
        // An empty or unset token is passed as null.
        im.setHandshake(new Handshake(TextUtils.isEmpty(token) ? null : token));
        // On kick-out the client disconnects, then the server's message is shown as a toast.
        im.setKickOutListener((msg, kickFlag) -> {
            Log.w(TAG, "kicked out: " + msg);
            im.disconnect();
            Toaster.show(msg);
        });
        // Connection trouble on IM triggers a probe of the current API host.
        im.setLinkTroubleListener(ApiHostFailover::probeCurrentHost);
        im.setReportListener((title, detail) -> LogReporter.report("im", title, detail));
        im.connect();
    }
}
