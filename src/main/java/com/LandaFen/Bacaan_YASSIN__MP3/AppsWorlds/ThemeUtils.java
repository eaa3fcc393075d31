/*
 * Static helpers that resolve theme attributes against a Context. Colour reads use
 * obtainStyledAttributes and recycle the TypedArray straight after. Resource ids come from
 * Theme.resolveAttribute. getThemeContext wraps a context with another theme so the text-colour
 * helpers read that theme.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Yields 0, transparent black, when the theme does not set the attribute.
        int color = array.getColor(0, 0);
        // recycle returns the array to a shared pool and it must not be read afterwards, which is
        // why the colour is copied out first.
        array.recycle();
        return color;
    }

    /**
     * Returns 0 when the theme does not set the attribute.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the resource at the
        // end of the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context themeContext) {
        return getColor(themeContext, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context themeContext, int fallback) {
        TypedArray array = themeContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Unlike getTextColor, an unset secondary colour yields the caller's fallback instead of
        // 0.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
