package com.aldatia.nigeriansong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's ad calls go here and no ad is loaded or shown. The ad
 * area of the screen stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
