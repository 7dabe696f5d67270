package com.aldatia.nigeriansong;

/**
 * Tells how the device is connected. (Skeleton: completed with the cache issue.)
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        return false;
    }

    static boolean isNotOnWifi() {
        return true;
    }
}
