package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network to download over. Its callers hold no Context, so it asks
 * the ConnectivityManager of the application context that AndromoApplication keeps.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        Context context = AndromoApplication.getAppContext();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
