package tunnel.net;

/**
 * Result of an API request, on the main thread.
 */
public interface AppletEnterCallback<T> {

    void onSuccess(T resp);

    void onFailure(String msg);
}
