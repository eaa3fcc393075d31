/*
 * Posted when track info can't be obtained for Audio283240. run removes the progress dialog, so a
 * later request builds a fresh one, then shows a long toast.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio283240_TrackInfoErrorRunnable implements Runnable {
    final Audio283240 activity;

    Audio283240_TrackInfoErrorRunnable(Audio283240 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio283240.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
