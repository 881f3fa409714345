package tunnel.net;

/**
 * The app's event bus.
 */
public interface EventBus {

    void post(Object event);

    void register(Object subscriber);

    void unregister(Object subscriber);
}
