package testsupport;

import com.nortanex.httpclient.apihost.ApiHostResolver;

import java.lang.reflect.Method;

/**
 * The app under test as a whole.
 */
public final class App {

    private App() {
    }

    /** Waits until the API host bootstrap the app runs at start-up has finished. */
    public static void awaitStartup() {
        try {
            Method busy = ApiHostResolver.class.getDeclaredMethod("isBusy");
            busy.setAccessible(true);
            Loop.until("the app's API bootstrap", () -> {
                try {
                    return !(Boolean) busy.invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, 5000);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }
}
