package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The track info fields and the progress indicator are left
 * untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio283241 owner;

    TrackInfoErrorRunnable(Audio283241 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
