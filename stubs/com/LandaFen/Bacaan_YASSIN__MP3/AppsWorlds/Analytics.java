package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.util.Log;

/**
 * Stand-in for the analytics helper: no event leaves the device. Events are only written to the
 * debug log.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
