package tunnel.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs tasks one at a time, in the order they were handed in, on one daemon thread.
 */
public class TaskExecutor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-callback");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Tasks handed in after shutdown are dropped.
     */
    public void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    public void shutdown() {
        executor.shutdown();
    }
}
