package tunnel.net;

/**
 * The app's event bus over greenrobot's default bus, so every instance reaches the same
 * subscribers.
 */
public class EventBusImpl implements EventBus {

    private final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();

    @Override
    public void post(Object event) {
        bus.post(event);
    }

    @Override
    public void register(Object subscriber) {
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    @Override
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}
