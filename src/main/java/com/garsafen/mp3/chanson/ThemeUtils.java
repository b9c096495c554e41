/*
 * Reads values from a context's theme: colours through a one-entry styled-attribute array, and
 * resource ids through the theme's attribute resolution. An attribute that does not resolve gives
 * 0 unless a fallback is given.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from a context's theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        // The array holds one attribute, so its value sits at index 0; recycle must follow each
        // read because TypedArray instances are pooled.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references through to the final resource; an attribute
        // absent from the theme gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
