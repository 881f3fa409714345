package tunnel.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs a UI action on the main thread; what it throws is logged, not passed on.
 */
public final class ActionRunner {

    private ActionRunner() {
    }

    public static void run(Runnable action) {
        Runnable guarded = () -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                Log.w("ActionRunner", "action failed", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            new Handler(Looper.getMainLooper()).post(guarded);
        }
    }
}
