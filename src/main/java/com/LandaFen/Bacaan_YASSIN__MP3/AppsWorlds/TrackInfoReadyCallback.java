package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Fills the activity's track info from a TrackMetadata result, using empty strings when it is null.
 * Title and description always come from the item. It then caches the info, closes dialog 3 and
 * shows dialog 2.
 */
final class TrackInfoReadyCallback implements TrackMetadataListener {

    final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 activity;
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item;

    TrackInfoReadyCallback( com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 audio, com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item )
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.TrackMetadata trackInfo) {
        activity.removeDialog(3);
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.resetTrackInfo(activity);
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
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.cacheTrackInfo(activity);
        activity.showingTrackInfo = true;
        com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.clearTrackInfoViews(activity);
        activity.showDialog(2);
    }

}
