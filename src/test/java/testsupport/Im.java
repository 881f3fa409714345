package testsupport;

import com.nortanex.imclient.ImClient;

/**
 * Ends the test's IM client the way the app would: disconnect, let its last events and timers run
 * while it can still answer them, then release.
 */
public final class Im {

    private Im() {
    }

    public static void shutDown() {
        ImClient im = ImClient.getInstance();
        im.disconnect();
        Loop.settle(100);
        Loop.advance(5000);
        im.release();
    }
}
