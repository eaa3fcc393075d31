/*
 * Gets the app's name from the manifest: getAppNameResId returns the label's string id, and
 * getAppName resolves that id, asking the package manager for the label when the id is 0.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
