/*
 * Gates entry to the applet page behind a code check, so that callers arriving together share one
 * request and one dialog. showIfNeeded answers at once from AppletCache when a result is cached.
 * Otherwise it sends a request without a code, and only a failure or an unusable answer makes
 * showDialog open this dialog to ask for one. The static showing and requesting flags mark a check
 * in progress, and callers arriving meanwhile wait in pendingCallbacks. When the check ends,
 * notifySuccess or notifyCancelled tells the first caller and then each queued one, and empties
 * the queue.
 */
package tunnel.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.lweafi.iagio.R;
import com.nortanex.httpclient.model.request.AppletEnterReq;
import com.nortanex.httpclient.model.response.AppletEnterResp;

import java.util.ArrayList;
import java.util.List;

/**
 * 小程序入口验证对话框。
 */
public class AppletCodeDialog extends Dialog {

    /**
     * Set by showDialog and cleared by dismiss or onStop; while true, new callers are queued
     * instead of opening a second dialog. Being static, it spans every instance.
     */
    private static boolean showing;
    /**
     * True while the code-less request from requestAndShow is in flight; showIfNeeded queues
     * callers during that time as well.
     */
    private static boolean requesting;
    /**
     * Callers that arrived while a check was underway, kept unique by a contains check before each
     * add. Emptied by collectCallbacks after notifying, by onStop unless the dialog was cancelled,
     * and when the dialog cannot be shown.
     */
    private static final List<AppletCodeListener> pendingCallbacks = new ArrayList<>();

    private final AppletCodeListener callback;
    private EditText codeInput;
    private TextView confirmButton;
    private TextView errorView;
    /**
     * Set through setLoading while the code request runs; submit returns early while it is true,
     * so the button and the keyboard action cannot send the code twice.
     */
    private boolean loading;
    /**
     * Set only by cancel(); onStop reads it to decide whether the queued callers are kept.
     */
    private boolean cancelled;

    public AppletCodeDialog(Context context, AppletCodeListener callback) {
        super(context, R.style.TrillDialog);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_applet_code);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes 78% of the screen width, e.g. 1080 px gives (int) 842.4 = 842 px,
            // and its height follows the content.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.78f);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.45f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        codeInput = findViewById(R.id.et_applet_code);
        errorView = findViewById(R.id.tv_applet_error);
        confirmButton = findViewById(R.id.tv_applet_confirm);
        TextView cancelButton = findViewById(R.id.tv_applet_cancel);

        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        codeInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the error message, so a stale error goes away as soon as a new
                // code is typed.
                showError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Back press and outside touch reach this through cancel(); the cancel button calls
        // dismiss instead, so it tells the caller itself in onCancelClick.
        setOnCancelListener(dialog -> onDialogCancel(dialog));
    }

    private void onConfirmClick(View v) {
        submit();
    }

    private void onCancelClick(View v) {
        // Told before dismiss: stopping drops the queued callers.
        if (callback != null) {
            callback.onCancelled();
        }
        dismiss();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // DONE and GO on the keyboard submit like the confirm button; returning true consumes the
        // action, while any other action returns false and keeps the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            submit();
            return true;
        }
        return false;
    }

    private void onDialogCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.onCancelled();
        }
    }

    private void submit() {
        if (loading) {
            return;
        }
        // The input is trimmed, so a code of only spaces counts as empty and shows the empty-code
        // error without sending a request.
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showError(getContext().getString(R.string.applet_code_empty));
            return;
        }
        // Loading is set before enqueueing, so a second tap during the request is ignored by the
        // check at the top.
        setLoading(true);
        new AppletEnterReq(code)
                .tag(this)
                .enqueue(new AppletEnterCallback<AppletEnterResp>() {
                    @Override
                    public void onSuccess(AppletEnterResp resp) {
                        setLoading(false);
                        // A null or unusable response keeps the dialog open with a no-page message
                        // and caches nothing, so the user can try another code.
                        if (resp == null || !resp.isUsable()) {
                            showError(getContext().getString(R.string.applet_no_page));
                            return;
                        }
                        // Once cached, a later showIfNeeded call answers at once with this result,
                        // with no request and no dialog.
                        AppletCache.save(resp);
                        // Told before dismiss: stopping drops the queued callers this result is for.
                        if (callback != null) {
                            callback.onEntered(resp);
                        }
                        dismiss();
                    }

                    @Override
                    public void onFailure(String msg) {
                        setLoading(false);
                        // After a failure the input is emptied so a new code can be typed. It is
                        // emptied before the error is shown, since the edit clears the error.
                        codeInput.setText("");
                        // A message from the failure is shown as given; an empty one falls back to
                        // the generic code-error string.
                        showError(TextUtils.isEmpty(msg)
                                ? getContext().getString(R.string.applet_code_error)
                                : msg);
                    }
                });
    }

    /**
     * Switches the flag and the confirm button together: disabled with the checking label while
     * loading, enabled with the confirm label otherwise. The null check covers a call before
     * onCreate has found the views.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (confirmButton != null) {
            confirmButton.setEnabled(!loading);
            confirmButton.setText(loading
                    ? getContext().getString(R.string.applet_code_checking)
                    : getContext().getString(R.string.applet_code_confirm));
        }
    }

    /**
     * Null or empty text hides the error view and clears it; any other text makes it visible. Does
     * nothing before onCreate has set errorView.
     */
    private void showError(String message) {
        if (errorView == null) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            errorView.setVisibility(View.GONE);
            errorView.setText("");
            return;
        }
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    /**
     * Back-press and outside-touch cancel: the cancel listener runs after onStop, so the queued
     * callers are kept for it.
     */
    @Override
    public void cancel() {
        cancelled = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // showing is reset both here and in onStop, so either path frees the slot for the next
        // showIfNeeded call.
        showing = false;
        super.dismiss();
    }

    @Override
    protected void onStop() {
        showing = false;
        // Queued callbacks are dropped when the dialog stops, unless a cancel is still to tell
        // them.
        if (!cancelled) {
            pendingCallbacks.clear();
        }
        super.onStop();
    }

    /**
     * The order of checks matters: a cached result first, then joining a check already running,
     * then starting a new one. A null context, a context with no Activity in its wrapper chain, or
     * a finishing or destroyed Activity returns without any callback.
     */
    public static void showIfNeeded(Context context, AppletCodeListener callback) {
        if (context == null) {
            return;
        }
        AppletEnterResp cached = AppletCache.get();
        if (cached != null) {
            if (callback != null) {
                callback.onEntered(cached);
            }
            return;
        }
        if (showing || requesting) {
            // A listener already queued is not added again, so it is told only once when the check
            // ends.
            if (callback != null && !pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        requestAndShow(activity, callback);
    }

    private static void requestAndShow(Activity activity, AppletCodeListener callback) {
        // requesting covers the time before any dialog exists, so callers arriving during the
        // request wait in the queue.
        requesting = true;
        // The first request carries no code; a usable answer here means no dialog is needed.
        new AppletEnterReq()
                .enqueue(new AppletEnterCallback<AppletEnterResp>() {
                    @Override
                    public void onSuccess(AppletEnterResp resp) {
                        requesting = false;
                        if (resp == null || !resp.isUsable()) {
                            showDialog(activity, callback);
                            return;
                        }
                        // A usable answer is cached and passed to the first caller and each queued
                        // one, with no dialog shown.
                        AppletCache.save(resp);
                        notifySuccess(resp, callback);
                    }

                    @Override
                    public void onFailure(String msg) {
                        requesting = false;
                        // Any failure of the code-less request leads to the dialog, whatever its
                        // message.
                        showDialog(activity, callback);
                    }
                });
    }

    private static void showDialog(Activity activity, AppletCodeListener callback) {
        // The Activity may have finished while the request was in flight; then no dialog is shown
        // and the queued callers are dropped without a callback.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            pendingCallbacks.clear();
            return;
        }
        if (showing) {
            if (callback != null && !pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            return;
        }
        try {
            showing = true;
            // The dialog gets a wrapper listener rather than the caller's own, so its result fans
            // out through notifySuccess or notifyCancelled to every queued caller.
            new AppletCodeDialog(activity, new AppletCodeListener() {
                @Override
                public void onEntered(AppletEnterResp resp) {
                    notifySuccess(resp, callback);
                }

                @Override
                public void onCancelled() {
                    notifyCancelled(callback);
                }
            }).show();
        } catch (Throwable e) {
            // If show() throws, the flag and the queue are reset so the next showIfNeeded call can
            // start a fresh check; the queued callers are not told.
            showing = false;
            pendingCallbacks.clear();
        }
    }

    private static void notifySuccess(AppletEnterResp resp, AppletCodeListener firstCallback) {
        for (AppletCodeListener listener : collectCallbacks(firstCallback)) {
            // Each listener runs in its own try, so one that throws does not stop the rest from
            // being told.
            try {
                listener.onEntered(resp);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void notifyCancelled(AppletCodeListener firstCallback) {
        for (AppletCodeListener listener : collectCallbacks(firstCallback)) {
            try {
                listener.onCancelled();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds the order of notification: the first caller, then the queued ones in arrival order,
     * skipping nulls and repeats of the first. E.g. first A with queue [B, A, C] gives [A, B, C].
     * The queue is cleared before returning, so no caller is told twice.
     */
    private static List<AppletCodeListener> collectCallbacks(AppletCodeListener firstCallback) {
        List<AppletCodeListener> callbacks = new ArrayList<>();
        if (firstCallback != null) {
            callbacks.add(firstCallback);
        }
        for (AppletCodeListener pending : pendingCallbacks) {
            if (pending != null && pending != firstCallback) {
                callbacks.add(pending);
            }
        }
        pendingCallbacks.clear();
        return callbacks;
    }

    /**
     * Follows getBaseContext() through nested wrappers until it finds an Activity; returns null
     * once the chain reaches a context that is not a ContextWrapper.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    public interface AppletCodeListener {
        void onEntered(AppletEnterResp resp);

        void onCancelled();
    }
}
