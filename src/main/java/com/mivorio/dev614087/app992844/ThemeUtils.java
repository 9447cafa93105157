/*
 * Thin helpers that read single attributes from a context's theme, or wrap a context in a theme.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes that a screen reads from its theme's attributes.
 */
public class ThemeUtils {

    /** The colour the attribute names in the context's theme; 0 when it names none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The theme or style resource the attribute names in the context's theme; 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        // Uses a one-element attribute array, so the value sits at index 0; the TypedArray is
        // recycled to return it to the shared pool.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Views inflated or styled with the returned context use themeResId on top of the original
        // context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or defaultColor when the theme has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * defaultColor is returned when the theme leaves the attribute unset.
     */
    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
