/*
 * Opens the store page named by the Market287991_sublink string resource, through Amazon's store,
 * an alternate market or Google Play, depending on MarketHelper's checks.
 */
package com.aldatia.nigeriansong;

import android.content.Context;
import android.widget.Toast;

public class Market287991 {
    /**
     * Shows a market.
     */
    public void runIntent(final Context context) {
        String gpURL = context.getApplicationContext().getResources().getString(R.string.Market287991_sublink);
        if (MarketHelper.isAmazonMarket()) {
            String appID = MarketHelper.getAppId(gpURL);
            // An empty app ID opens nothing and shows a short toast.
            if (appID.length() > 0) {
                MarketHelper.openMarketLink(context, "amzn://apps/" + appID, "http://www.amazon.com/gp/mas/dl/" + appID);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.usesAlternateMarket()) {
            String link = MarketHelper.getAlternateMarketLink(context, gpURL);
            // A null or empty alternate link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketHelper.openMarketLink(context, link, link);
            }
        } else {
            String browserURL;

            if (gpURL.startsWith("details?") || gpURL.startsWith("developer?")) {
                browserURL = "http://play.google.com/store/apps/" + gpURL;
            } else if (gpURL.startsWith("dev?")) {
                browserURL = "https://play.google.com/store/apps/" + gpURL;
            } else {
                browserURL = "http://play.google.com/store/" + gpURL;
            }

            MarketHelper.openMarketLink(context, "market://" + gpURL, browserURL);
        }
    }
}
