package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio283240_TrackInfoErrorRunnable implements Runnable {
    final Audio283240 activity;

    Audio283240_TrackInfoErrorRunnable(Audio283240 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
