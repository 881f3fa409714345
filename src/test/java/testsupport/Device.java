/*
 * Sets Robolectric's connectivity shadow to a connected Wi-Fi network with the internet
 * capability, or to no network. It then optionally calls the registered network callbacks the way
 * the system would. Without the callback calls, the client only learns of the change by querying.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part under Robolectric: whether the phone has a network.
 */
public final class Device {

    private Device() {
    }

    /** Sets the default network with internet (up) or none; tellCallbacks also tells the system callbacks. */
    public static void network(boolean up, boolean tellCallbacks) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The previous network is kept so onLost can be called with the network that went away.
        Network before = cm.getActiveNetwork();
        // The shadow's callback flag is off while the state is rewritten and on again after.
        // Callbacks are then only called from the loop below.
        shadow.setNetworkCallbacksEnabled(false);
        if (up) {
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The internet capability is attached to the new active network, so a capability check
            // on it passes.
            shadow.setNetworkCapabilities(cm.getActiveNetwork(), caps);
        } else {
            shadow.setActiveNetworkInfo(null);
        }
        shadow.setNetworkCallbacksEnabled(true);
        // Passing false changes what the system reports without any event, as ImResilienceTest
        // does to bring the network back silently.
        if (tellCallbacks) {
            for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
                if (up) {
                    callback.onAvailable(cm.getActiveNetwork());
                } else {
                    callback.onLost(before);
                }
            }
        }
    }
}
