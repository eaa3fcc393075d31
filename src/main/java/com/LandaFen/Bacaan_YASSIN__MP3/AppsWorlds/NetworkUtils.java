/*
 * Answers whether the device has a connected network and whether that network is unmetered. It
 * uses a Context saved by init, which lets code without a Context ask these questions.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand. init must run first (the base activity
 * calls it in onCreate); until then the network counts as unavailable.
 */
public class NetworkUtils
{
    private static Context appContext;

    public static void init(Context context)
    {
        // Only the application context is kept, so the static field holds no activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable()
    {
        if (appContext == null)
        {
            return false;
        }

        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // A null result means there is no active network at all.
        return info != null && info.isConnected();
    }

    /**
     * Automatic downloads are allowed only on a network that is not metered.
     */
    public static boolean isCacheStreamingEnabled()
    {
        // The availability check runs first, and the && stops there while appContext is still
        // null, so getConnectivityManager never runs before init.
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        // Dereferences appContext, so it may only be called once isAvailable has returned true.
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
