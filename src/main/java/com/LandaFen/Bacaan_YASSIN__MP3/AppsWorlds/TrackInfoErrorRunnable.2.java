package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 activity;

	TrackInfoErrorRunnable( com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243 audio )
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		// Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
	}

}
