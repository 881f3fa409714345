/*
 * Wraps an unbounded blocking queue. offer adds without waiting, take blocks the caller until a
 * packet arrives, and drain empties whatever is left without blocking.
 */
package tunnel.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueueImpl implements MessageQueue<ImMessage> {

    private final LinkedBlockingQueue<ImMessage> queue = new LinkedBlockingQueue<>();

    @Override
    public boolean offer(ImMessage packet) {
        return queue.offer(packet);
    }

    @Override
    public ImMessage take() throws InterruptedException {
        return queue.take();
    }

    @Override
    public List<ImMessage> drain() {
        List<ImMessage> left = new ArrayList<>();
        // Gives an empty list when nothing is queued.
        queue.drainTo(left);
        return left;
    }
}
