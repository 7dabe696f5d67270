package com.aldatia.nigeriansong;

import android.content.Context;

/**
 * Opens store links. (Skeleton: completed with its issue.)
 */
final class MarketHelper {
    private MarketHelper() {
    }

    static boolean isAmazonMarket() {
        return false;
    }

    static boolean usesAlternateMarket() {
        return false;
    }

    static String getAlternateMarketLink(Context context, String sublink) {
        return null;
    }

    static String getAppId(String sublink) {
        return "";
    }

    static void openMarketLink(Context context, String marketUri, String browserUrl) {
    }
}
