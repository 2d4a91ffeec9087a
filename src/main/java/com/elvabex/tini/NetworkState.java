/*
 * Tells whether a connected active network exists without needing a Context parameter: it finds
 * the application Context by reflection and then asks ConnectivityManager. The reflective lookup
 * is repeated on every call, since nothing is cached.
 */
package com.elvabex.tini;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for callers that have no Context at hand.
 */
final class NetworkState {
    /**
     * Private, so the class is only used through its static method.
     */
    private NetworkState() {
    }

    /**
     * True when the active network is connected. The application is found through
     * ActivityThread.currentApplication(), read by reflection; without it the answer is false.
     */
    static boolean isAvailable() {
        Context context = getApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, e.g. in airplane mode,
        // which also reads as false.
        return networkInfo != null && networkInfo.isConnected();
    }

    private static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
