/*
 * Drives an error panel found inside a host view, showing either an error with a retry button and
 * an automatic countdown or an unsupported notice with neither. Each showError starts a countdown
 * on the main-thread handler, and its delay grows through retryDelays. When the countdown ends,
 * retry calls the listener's onRetry only if the host is visible; otherwise it waits for
 * retryIfVisible. The retrying, retryable and waitingVisible flags keep manual, automatic and
 * deferred retries from overlapping, and hide resets them together with the delay step.
 */
package tunnel.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lweafi.iagio.R;

/**
 * 错误提示视图，支持倒计时自动重试（仅宿主可见时触发）。
 */
public final class TunnelErrorView {

    /**
     * 自动重试间隔（秒），超出后锁定为最后一项。
     */
    private static final int[] retryDelays = {3, 6, 12, 30};

    private final View rootView;
    private final TunnelErrorListener listener;
    private final TextView titleText;
    private final TextView descText;
    private final TextView retryButton;
    private final TextView hintText;
    private final TextView reasonText;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Counts the countdowns started since the last hide and picks each delay; only hide resets it.
     */
    private int retryIndex;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through sleep and ignores
     * wall-clock changes.
     */
    private long retryAt;
    private boolean retryable;
    private boolean waitingVisible;
    private boolean retrying;

    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            long left = retryAt - SystemClock.elapsedRealtime();
            if (left <= 0) {
                onCountdownFinished();
                return;
            }
            // Seconds are rounded up, e.g. 2001 ms left shows 3 and 1000 ms shows 1, so 0 is never
            // shown; the next tick is at most a second away and lands exactly on the deadline.
            int sec = (int) ((left + 999) / 1000);
            hintText.setText(rootView.getContext().getString(R.string.tunnel_error_countdown, sec));
            handler.postDelayed(this, Math.min(1000, left));
        }
    };

    public interface TunnelErrorListener {
        void onRetry();

        boolean isHostVisible();
    }

    private TunnelErrorView(View rootView, TunnelErrorListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        this.titleText = rootView.findViewById(R.id.tv_tunnel_error_title);
        this.descText = rootView.findViewById(R.id.tv_tunnel_error_desc);
        this.retryButton = rootView.findViewById(R.id.tv_tunnel_error_retry);
        this.hintText = rootView.findViewById(R.id.tv_tunnel_error_hint);
        this.reasonText = rootView.findViewById(R.id.tv_tunnel_error_reason);
        retryButton.setOnClickListener(v -> onRetryClick(v));
    }

    private void onRetryClick(View v) {
        retry();
    }

    @Nullable
    public static TunnelErrorView attach(View hostView, TunnelErrorListener listener) {
        if (hostView == null) {
            return null;
        }
        View root = hostView.findViewById(R.id.ll_tunnel_error);
        return root == null ? null : new TunnelErrorView(root, listener);
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void showError(@Nullable String errMsg) {
        // Clears a pending retrying state so the next retry can go through, then restarts the
        // countdown with the next, longer delay.
        retrying = false;
        retryable = true;
        titleText.setText(R.string.tunnel_error_title);
        descText.setText(R.string.tunnel_error_desc);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
        reasonText.setText(TextUtils.isEmpty(errMsg) ? "" : errMsg);
        rootView.setVisibility(View.VISIBLE);
        startCountdown();
    }

    public void showUnsupported() {
        cancelCountdown();
        retrying = false;
        retryable = false;
        titleText.setText(R.string.tunnel_unsupported_title);
        descText.setText(R.string.tunnel_unsupported_desc);
        retryButton.setVisibility(View.GONE);
        hintText.setText("");
        // No countdown runs and the retry button is hidden, so this state stays until hide or
        // showError.
        reasonText.setText(TunnelReporter.getWebViewVersion());
        rootView.setVisibility(View.VISIBLE);
    }

    public void showRetrying() {
        // Ignored while the panel is hidden; otherwise it stops the countdown and marks a retry in
        // progress, like retry() but without calling onRetry.
        if (!isShowing()) {
            return;
        }
        cancelCountdown();
        retrying = true;
        retryButton.setEnabled(false);
        hintText.setText(R.string.tunnel_error_retrying);
    }

    public void hide() {
        cancelCountdown();
        // Resetting the index makes the next error start again from the 3-second delay.
        retryIndex = 0;
        retrying = false;
        retryable = false;
        waitingVisible = false;
        rootView.setVisibility(View.GONE);
    }

    /**
     * 宿主重新可见时调用：若此前倒计时结束时宿主不可见，则立即重试。
     */
    public void retryIfVisible() {
        // Fires only when a countdown ended while the host was hidden and no retry has started
        // since.
        if (isShowing() && retryable && waitingVisible && !retrying && listener.isHostVisible()) {
            retry();
        }
    }

    private void startCountdown() {
        cancelCountdown();
        // The index is clamped to the last entry, e.g. the fifth countdown without a hide uses
        // index 3, which is 30 s.
        int sec = retryDelays[Math.min(retryIndex, retryDelays.length - 1)];
        retryIndex++;
        retryAt = SystemClock.elapsedRealtime() + sec * 1000L;
        waitingVisible = false;
        // Run directly so the first count shows at once rather than a second later.
        countdownTask.run();
    }

    private void onCountdownFinished() {
        if (!listener.isHostVisible()) {
            waitingVisible = true;
            hintText.setText(R.string.tunnel_error_wait_visible);
            return;
        }
        retry();
    }

    private void retry() {
        // A retry already in progress is not started again; showError, showUnsupported or hide
        // must clear the flag first.
        if (retrying) {
            return;
        }
        cancelCountdown();
        waitingVisible = false;
        retrying = true;
        retryButton.setEnabled(false);
        hintText.setText(R.string.tunnel_error_retrying);
        listener.onRetry();
    }

    private void cancelCountdown() {
        handler.removeCallbacks(countdownTask);
    }
}
