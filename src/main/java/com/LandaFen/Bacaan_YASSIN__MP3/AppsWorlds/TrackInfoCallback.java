/*
 * Fills the owner's track info fields from the item and the fetched metadata, then replaces the
 * progress dialog with the track info dialog.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

final class TrackInfoCallback implements TrackMetadataListener {

    final Audio283241 owner;
    final AudioItem item;

    TrackInfoCallback(Audio283241 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.owner.removeDialog(Audio283241.DIALOG_PROGRESS);
        // Reset comes first, so fields this method does not set do not keep values from an earlier
        // track.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, never null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always empty on this path, whatever the metadata holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        // prepareTrackInfo runs here after the fields are filled, whereas TrackInfoRunnable runs it
        // before filling them.
        this.owner.prepareTrackInfo();
        this.owner.showDialog(Audio283241.DIALOG_TRACKINFO);
    }
}
