package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Shows track info from the item's title and description only, with the other fields blanked.
 * Unlike TrackInfoReadyCallback, the scroll offset is reset before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio283243 activity;
	final AudioItem item;

    ShowTrackInfoRunnable( Audio283243 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
        activity.removeDialog(Audio283243.TRACK_INFO_PROGRESS_DIALOG_ID);
        Audio283243.resetTrackInfo(activity);
        Audio283243.prepareTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio283243.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio283243.TRACK_INFO_DIALOG_ID);
    }
}
