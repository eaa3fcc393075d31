package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: no ad is shown. The screens' ad layout stays empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void reset() {
    }
}
