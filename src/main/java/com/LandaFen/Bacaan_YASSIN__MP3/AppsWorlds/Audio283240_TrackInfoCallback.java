/*
 * Runs when a tag fetch for one Audio283240 item ends. The steps run in order: remove the progress
 * dialog, reset the fetch state, and fill the title, tag, shoutcast and description fields. It
 * then pushes them to the views, marks the info as showing, resets through prepareTrackInfo and
 * only then shows the dialog. Null metadata follows the same path with empty tag strings.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Fills the track info fields for one item and swaps the progress dialog for the track info dialog.
 */
final class Audio283240_TrackInfoCallback implements TrackMetadataListener {
    final Audio283240 activity;
    final AudioItem item;

    Audio283240_TrackInfoCallback(Audio283240 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // removeDialog discards the managed progress dialog instead of hiding it, so the next
        // showDialog with that id builds a new one.
        activity.removeDialog(Audio283240.TRACK_INFO_PROGRESS_DIALOG_ID);
        // The fields are reset first so the values set below are not wiped.
        Audio283240.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are shown as empty strings, not left from an
        // earlier track.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio283240.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;

        Audio283240.prepareTrackInfo(this.activity);
        this.activity.showDialog(Audio283240.TRACK_INFO_DIALOG_ID);
    }
}
