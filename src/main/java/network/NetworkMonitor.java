/*
 * Answers whether the device has a network with internet capability right now, and passes changes
 * of the default network on to callbacks. One instance is shared by the whole process. It is
 * created on the first getInstance call, from the context given or from the Application when none
 * is given, and it keeps the application context's ConnectivityManager. isConnected looks at the
 * active network's capabilities on every call. addCallback registers a default-network callback
 * that reports the first availability, a return after a loss, and each loss.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

/** Tells whether the device has a working network connection, and who wants to know when it changes. */
public class NetworkMonitor {

    private static NetworkMonitor instance;

    private final ConnectivityManager connectivityManager;

    private NetworkMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance;
     * any context passed after the first call is ignored.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context != null ? context : Application.getInstance());
        }
        return instance;
    }

    public static NetworkMonitor getInstance() {
        return getInstance(Application.getInstance());
    }

    public boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        // Only the internet capability is checked, not whether the network was validated, so a
        // network with no real reachability can still count as connected.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Tells the callback when the network comes up, comes back after a loss, or is lost. */
    public void addCallback(final NetworkCallback callback) {
        if (connectivityManager == null) {
            return;
        }
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            private boolean lost;

            @Override
            public void onAvailable(Network network) {
                // The lost flag belongs to this one callback, so the first onAvailable reports
                // onAvailable and each one after an onLost reports onRestored.
                if (lost) {
                    lost = false;
                    callback.onRestored();
                } else {
                    callback.onAvailable();
                }
            }

            @Override
            public void onLost(Network network) {
                lost = true;
                callback.onLost();
            }
        });
    }

    public interface NetworkCallback {
        void onAvailable();

        void onRestored();

        void onLost();
    }
}
