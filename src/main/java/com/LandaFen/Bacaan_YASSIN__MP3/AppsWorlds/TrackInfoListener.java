package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Passes fetched stream metadata to the activity's track info display. It keeps the URL only for
 * ERROR_NO_FIGURES and ERROR_UNREADABLE.
 */
final class TrackInfoListener implements HtmlFetchTask.AudioListener {
	final Audio283243 activity;
	final AudioItem item;

    TrackInfoListener( Audio283243 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onMetadata( StreamMetadata metadata )
    {
        Audio283243.showTrackInfo( activity, item, metadata );
    }

	@Override
	public final void onError( String url, int errorCode )
    {
        if( errorCode == HtmlFetchTask.ERROR_NO_FIGURES || errorCode == HtmlFetchTask.ERROR_UNREADABLE )
            activity.lastBadHtml = url;
    }
}
