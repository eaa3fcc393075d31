package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Fills the track info dialog from the item alone, with artist, album and year left blank.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio283241 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio283241 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoProgress();
        // The reset runs before the fields are filled, unlike the order in TrackInfoCallback.
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
