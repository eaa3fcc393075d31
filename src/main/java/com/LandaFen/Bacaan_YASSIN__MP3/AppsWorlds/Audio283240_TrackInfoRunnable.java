/*
 * Opens Audio283240's info dialog for one item without any fetched data. run removes the progress
 * dialog and resets the fetch state. It fills the fields from the item's title and description
 * with every other field empty, updates the views, then marks the info as showing and opens the
 * dialog.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio283240_TrackInfoRunnable implements Runnable {
    final Audio283240 activity;
    final AudioItem item;

    Audio283240_TrackInfoRunnable(Audio283240 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio283240.TRACK_INFO_PROGRESS_DIALOG_ID);
        Audio283240.resetTrackInfo(activity);
        // Here prepareTrackInfo runs before the fields are filled, unlike the metadata path.
        Audio283240.prepareTrackInfo(activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio283240.updateTrackInfoViews(this.activity);
        // Set before showDialog, in the same order as the metadata path.
        this.activity.showingTrackInfo = true;
        // Shown last, after the fields and views hold this item's values, so no earlier track's
        // text can appear.
        this.activity.showDialog(Audio283240.TRACK_INFO_DIALOG_ID);
    }
}
