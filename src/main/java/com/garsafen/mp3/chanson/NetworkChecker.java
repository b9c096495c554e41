/*
 * Answers connectivity questions statically from the application context stored by init. Until
 * init has run, activeNetwork finds no network, so both checks return false.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager of the application that init was given.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // The application context is stored rather than the caller's, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // This is true only when the active network is connected and is Wi-Fi; a connected mobile
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
