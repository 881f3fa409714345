/*
 * Records every object posted on greenrobot's default EventBus in arrival order, so tests can
 * query events by type afterwards. The tests register it in setUp, before the client posts, and
 * unregister it in tearDown. of and last scan the whole log on every call.
 */
package testsupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records everything posted on the app's event bus (greenrobot's default bus).
 */
public class BusLog {

    /**
     * A copy-on-write list lets the test thread iterate while posting threads keep appending.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public BusLog register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A subscriber for Object receives every posted event through greenrobot's event inheritance.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    public <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    public <T> T last(Class<T> type) {
        List<T> found = of(type);
        // Null when no event of the type has been posted yet.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
