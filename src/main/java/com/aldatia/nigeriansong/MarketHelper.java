package com.aldatia.nigeriansong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store that this build is for.
 */
final class MarketHelper {
    /**
     * This build is for Google Play; neither Amazon's store nor another one.
     */
    private static final String MARKET = "google";

    private MarketHelper() {
    }

    static boolean isAmazonMarket() {
        return "amazon".equals(MARKET);
    }

    static boolean usesAlternateMarket() {
        return !isAmazonMarket() && !"google".equals(MARKET);
    }

    /**
     * The link to the app's page in the alternate store; null for a build without one.
     */
    static String getAlternateMarketLink(Context context, String sublink) {
        return null;
    }

    /**
     * The app id that a Google Play sublink names, e.g. "com.example" for
     * "details?id=com.example&hl=en"; empty when it names none.
     */
    static String getAppId(String sublink) {
        if (null == sublink)
            return "";
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (null != id) ? id : "";
    }

    /**
     * Opens the store's URI, or the browser URL when no installed app handles the store's URI.
     */
    static void openMarketLink(Context context, String marketUri, String browserUrl) {
        final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
        final boolean hasStore = null != market.resolveActivity(context.getPackageManager());
        final Intent intent = hasStore ? market : browser;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
