package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Fills the activity's track info from a TrackMetadata result, using empty strings when it is null.
 * Title and description always come from the item. It then fills the views, closes the progress
 * dialog and shows the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackMetadataListener {

    final Audio283243 activity;
	final AudioItem item;

    TrackInfoReadyCallback( Audio283243 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        activity.removeDialog(Audio283243.TRACK_INFO_PROGRESS_DIALOG_ID);
        Audio283243.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio283243.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio283243.prepareTrackInfo(activity);
        activity.showDialog(Audio283243.TRACK_INFO_DIALOG_ID);
    }

}
