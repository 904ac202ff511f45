/*
 * Answers connectivity questions through one shared lookup of the active network, made via the
 * ConnectivityManager of the stored context. A missing service or network counts as not connected.
 */
package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read through the application context that AndromoActivity.onCreate
 * hands to init. Both checks are false before init.
 */
final class NetworkUtils {
    /**
     * Volatile, so checks on other threads see the context that init stored.
     */
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context;
    }

    static boolean isAvailable() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        // Read once into a local, so the null check and the service lookup use the same context.
        final Context context = appContext;
        if (context == null) {
            return null;
        }
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
