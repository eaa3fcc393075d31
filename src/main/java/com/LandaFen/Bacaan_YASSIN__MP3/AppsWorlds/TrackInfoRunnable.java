/*
 * Shows the track info dialog for an item using only its title and description, after removing the
 * progress dialog.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

final class TrackInfoRunnable implements Runnable {

    final Audio283241 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio283241 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio283241.DIALOG_PROGRESS);
        this.owner.resetTrackInfo();
        // prepareTrackInfo runs before the fields are filled, unlike in TrackInfoCallback.
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always empty here, unlike TrackInfoCallback, which
        // fills the first three from metadata when it has some.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio283241.DIALOG_TRACKINFO);
    }
}
