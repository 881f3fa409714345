package com.nortanex.androidutils.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nortanex.httpclient.utils.MediaRelayManager;
import com.nortanex.httpclient.utils.NetErrorKind;

/**
 * Viewer loader with the same mode and fallback rules as GlideImageLoader.displayImage, plus
 * control of the progress view and failure reporting.
 */
class ImageBrowserLoader implements com.maning.imagebrowserlibrary.a {

    @Override
    public void a(Context context, String url, ImageView imageView,
                  View layoutProgress, View layoutClose) {

        // Shown before any load; each terminal path below hides it again: success, final failure,
        // or a retry that fails to start.
        layoutProgress.setVisibility(View.VISIBLE);

        String ossUrl = MediaRelayManager.toRelayUrl(url);
        if (ossUrl == null) {
            // No alternate URL: load directly with no fallback.
            loadWithRetry(context, url, url, 0, null, imageView, layoutProgress);
        } else if (MediaRelayManager.isPreferRelay()) {
            // Load the alternate URL first and fall back to the original one.
            loadWithRetry(context, url, ossUrl, 3, url, imageView, layoutProgress);
        } else {
            // Load the original URL first and fall back to the alternate one.
            loadWithRetry(context, url, url, 1, ossUrl, imageView, layoutProgress);
        }
    }

    private void loadWithRetry(Context context, String originalUrl, String url,
                               int mode, String fallbackUrl,
                               ImageView imageView, View layoutProgress) {
        // Wall-clock time; the reported durations cover only the current attempt, not any earlier
        // one.
        final long startTime = System.currentTimeMillis();
        // Mode 1 uses the short timeout; all other modes use the long one.
        int timeoutMs = (mode == 1) ? 5000 : 20000;
        // Integer.MIN_VALUE in both dimensions is Glide's original-size marker, so the viewer
        // decodes the full image rather than one scaled to the view.
        Glide.with(context).load(url).timeout(timeoutMs)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target,
                                                boolean isFirstResource) {
                        Throwable cause = (e != null && e.getRootCauses() != null
                                && !e.getRootCauses().isEmpty())
                                ? e.getRootCauses().get(0) : e;
                        MediaRelayManager.recordFailure(mode, originalUrl, cause, 0);

                        if (fallbackUrl != null
                                && (mode == 3
                                || MediaRelayManager.isRetryable(cause, 0))) {
                            // A failed mode 3 attempt is retried as mode 4, any other as mode 2.
                            final int nextMode = (mode == 3) ? 4 : 2;
                            // Start the retry from the view's message queue.
                            imageView.post(() -> retry(context, originalUrl, fallbackUrl,
                                    nextMode, imageView, layoutProgress));
                            // The progress view stays visible and nothing goes to NetErrorKind
                            // until the retry itself ends or fails to start.
                            return true;
                        }

                        // Reached only when no fallback remains, so a failure is reported once per
                        // image, not once per attempt.
                        layoutProgress.setVisibility(View.GONE);
                        NetErrorKind.reportFailure("viewer", originalUrl, cause,
                                System.currentTimeMillis() - startTime, null);
                        return false;
                    }

                    private void retry(Context context, String originalUrl,
                                       String fallbackUrl, int mode,
                                       ImageView imageView, View layoutProgress) {
                        try {
                            loadWithRetry(context, originalUrl, fallbackUrl, mode,
                                    null, imageView, layoutProgress);
                        } catch (Throwable t) {
                            // The retry could not start; hide the progress view and report the
                            // image's failure.
                            layoutProgress.setVisibility(View.GONE);
                            NetErrorKind.reportFailure("viewer", originalUrl, t,
                                    System.currentTimeMillis() - startTime, null);
                        }
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Hidden on cache hits too; only network loads are counted below.
                        layoutProgress.setVisibility(View.GONE);
                        if (dataSource == DataSource.REMOTE) {
                            NetErrorKind.markSuccess();
                            // Record success only for network data, ignoring memory and disk cache.
                            MediaRelayManager.recordSuccess(mode, originalUrl,
                                    System.currentTimeMillis() - startTime);
                        }
                        return false;
                    }
                })
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(imageView);
    }
}
