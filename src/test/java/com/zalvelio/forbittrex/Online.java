package com.zalvelio.forbittrex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import network.NetworkMonitor;

/**
 * Gives the Robolectric host an active network with Internet, as a phone has: Robolectric's own reports no Internet
 * capability, so NetworkMonitor.isConnected() is false and every exchange refusal reads as a connection error.
 */
public final class Online {

    private Online() {
    }

    public static void connect() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        try { // the monitor an earlier test made keeps that test's connectivity manager
            java.lang.reflect.Field instance = NetworkMonitor.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
