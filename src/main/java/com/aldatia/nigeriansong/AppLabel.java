package com.aldatia.nigeriansong;

import android.content.Context;

/**
 * The application's label, as the manifest gives it.
 */
final class AppLabel {
    private AppLabel() {
    }

    /**
     * The string resource id of the label, or 0 when the label is not a resource.
     */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label from its resource id, or from the package manager when the id is 0 or -1.
     */
    static String getLabel(Context context, int labelId) {
        if (labelId != 0 && labelId != -1)
            return context.getString(labelId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
