package com.aldatia.nigeriansong;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme gives the attribute, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The colour that the theme gives the attribute, or -1 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return -1;
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return value.data;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour of icons drawn in this context's theme, such as a toolbar's.
     */
    static int getIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /**
     * The icon colour at half its opacity, for icons of an option that is off. Without an icon
     * colour in the theme the fallback is dimmed instead. (The theme is asked directly: a white
     * icon colour is -1, the same as no colour from resolveColor.)
     */
    static int getInactiveIconColor(Context context, int fallback) {
        final int color = context.getTheme().resolveAttribute(R.attr.colorControlNormal,
                new TypedValue(), true) ? getIconColor(context) : fallback;
        return (color & 0x00FFFFFF) | 0x80000000;
    }
}
