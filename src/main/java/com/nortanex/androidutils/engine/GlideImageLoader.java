/*
 * Loads images into ImageViews through Glide and, for URL strings, chooses between the given URL
 * and an alternate URL from MediaRelayManager. displayImage decides which URL goes first and calls
 * loadWithRetry. loadWithRetry starts a Glide request with a timeout and a listener, and on
 * failure the listener may post one retry with the other URL. Success and failure are reported to
 * MediaRelayManager, keyed by the original URL and a mode number. The remaining methods are single
 * Glide calls on the one instance handed out by getInstance.
 */
package com.nortanex.androidutils.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nortanex.httpclient.utils.MediaRelayManager;

import tunnel.net.ImageOptions;
import tunnel.net.UriImageLoader;

public class GlideImageLoader implements UriImageLoader {

    private static GlideImageLoader instance;

    private GlideImageLoader() {
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static GlideImageLoader getInstance() {
        if (instance == null) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).load(uri).apply(ImageOptions.defaults()).into(imageView);
    }

    /**
     * Picks the first URL, its mode and its fallback. With no alternate URL the request runs as
     * mode 0 with the 20000 ms timeout and no retry. When the relay is preferred, the alternate
     * goes first as mode 3. Otherwise the original goes first as mode 1 with the 5000 ms timeout.
     */
    public void displayImage(Context context, String url, ImageView imageView) {
        String ossUrl = MediaRelayManager.toRelayUrl(url);
        if (ossUrl == null) {
            // No alternate URL: load directly without fallback.
            loadWithRetry(context, url, url, 0, null, imageView);
        } else if (MediaRelayManager.isPreferRelay()) {
            // Load the alternate URL first and fall back to the original one.
            loadWithRetry(context, url, ossUrl, 3, url, imageView);
        } else {
            // Load the original URL first and fall back to the alternate one.
            loadWithRetry(context, url, url, 1, ossUrl, imageView);
        }
    }

    private void loadWithRetry(Context context, String originalUrl,
                               String url, int mode, String fallbackUrl,
                               ImageView imageView) {
        // Taken on each call, so a retry measures its time from its own start, not from the first
        // attempt; elapsedRealtime keeps counting across wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();
        // Mode 1 uses the short timeout; all other modes use the long one.
        final int timeoutMs = (mode == 1) ? 5000 : 20000;
        Glide.with(context).load(url).timeout(timeoutMs).apply(ImageOptions.defaults()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Uses the first root cause when Glide has one; otherwise it uses the exception
                // itself, which may be null.
                Throwable cause = (e != null && e.getRootCauses() != null && !e.getRootCauses().isEmpty()) ? e.getRootCauses().get(0) : e;
                MediaRelayManager.recordFailure(mode, originalUrl, cause, 0);

                // Only a first attempt carries a fallback URL, and retries pass null, so one
                // displayImage call makes at most two requests. A mode 3 failure falls back
                // whatever the cause; a mode 1 failure falls back only when isRetryable accepts
                // the cause.
                if (fallbackUrl != null && (mode == 3 || MediaRelayManager.isRetryable(cause, 0))) {
                    // A failed mode 3 attempt is retried as mode 4, any other as mode 2.
                    final int nextMode = (mode == 3) ? 4 : 2;
                    // Posted to the view's queue so the new request starts after this callback has
                    // returned, not from inside it.
                    imageView.post(() -> retry(context, originalUrl, fallbackUrl, nextMode, imageView));
                    return true; // The retry has been queued; swallow this failure.
                }

                // Returning false lets Glide pass the failure on to the target as usual.
                return false;
            }

            private void retry(Context context, String originalUrl,
                               String fallbackUrl, int mode, ImageView imageView) {
                // Load with a null fallback so there is no second level of retry.
                try {
                    loadWithRetry(context, originalUrl, fallbackUrl, mode, null, imageView);
                } catch (Throwable t) {
                    // Best effort; ignore.
                }
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Record success only for network data; ignore cache hits.
                if (dataSource == DataSource.REMOTE) {
                    // The time reported runs from this attempt's start until the resource is
                    // ready.
                    MediaRelayManager.recordSuccess(mode, originalUrl, SystemClock.elapsedRealtime() - startTime);
                }
                return false;
            }
        }).into(imageView);
    }

    public void displayResource(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).apply(ImageOptions.defaults()).into(imageView);
    }

    /**
     * Decodes at 100 by 100 and, unlike loadImage and displayResource, does not apply
     * ImageOptions.defaults().
     */
    public void displayThumbnail(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).override(100, 100).into(imageView);
    }

    public void displayOriginal(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImageAsBitmap(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).asBitmap().load(uri).into(imageView);
    }

    @Override
    public void loadAnimatedImage(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).asGif().load(uri).apply(ImageOptions.defaults()).into(imageView);
    }

    @Override
    public Bitmap loadBitmap(Context context, Uri uri, int width, int height) throws Exception {
        // Blocks until the bitmap is decoded at width by height. Glide rejects this blocking get
        // on the main thread, and a failed load surfaces as an exception from get.
        return Glide.with(context).asBitmap().load(uri).submit(width, height).get();
    }
}
