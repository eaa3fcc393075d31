package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Passes fetched stream metadata to the activity's track info display. It keeps the HTML only for
 * indexes -3 and -1.
 */
final class TrackInfoListener implements HtmlFetchTask.AudioListener {
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 activity;
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item;

    TrackInfoListener( com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 audio, com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioItem item )
    {
        activity = audio;
        this.item = item;
    }

	@Override
	public final void onMetadata( StreamMetadata metadata )
    {
        Audio283243.showTrackInfo( activity, item, metadata );
    }

	@Override
	public final void onError( String html, int index )
    {
        if( index == -3 || index == -1 )
            activity.lastHtml = html;
    }
}
