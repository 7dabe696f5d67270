package com.aldatia.nigeriansong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the device is connected, from the application's ConnectivityManager. Its callers hand
 * it no Context, so it asks the process for its application (ActivityThread, outside the public
 * SDK, hence reflection).
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    static boolean isConnected() {
        final NetworkInfo network = activeNetwork();
        return null != network && network.isConnected();
    }

    static boolean isNotOnWifi() {
        final NetworkInfo network = activeNetwork();
        return null == network || network.getType() != ConnectivityManager.TYPE_WIFI;
    }
}
