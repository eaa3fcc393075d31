package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 (the progress dialog) and shows a toast, for Audio283241 or Audio283243. The
 * track info fields and the screen's fetch state are left untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Activity owner;

    TrackInfoErrorRunnable(Audio283241 owner) {
        this.owner = owner;
    }

    TrackInfoErrorRunnable(Audio283243 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
