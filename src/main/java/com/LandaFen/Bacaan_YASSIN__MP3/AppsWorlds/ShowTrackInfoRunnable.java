package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Shows track info from the item's title and description only, with the other fields blanked.
 * Unlike TrackInfoReadyCallback, the views are cleared before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 activity;
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item;

    ShowTrackInfoRunnable( com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 audio, com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item )
    {
        activity = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.resetTrackInfo(activity);
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.clearTrackInfoViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.cacheTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
