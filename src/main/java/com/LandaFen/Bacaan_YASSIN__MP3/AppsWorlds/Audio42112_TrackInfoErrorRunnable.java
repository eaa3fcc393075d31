/*
 * Removes Audio42112's gettingTrackInfoDialog and shows a long toast with
 * unable_to_get_track_info.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.widget.Toast;

  final class Audio42112_TrackInfoErrorRunnable
    implements Runnable
  {
    final Audio42112 audio;

    Audio42112_TrackInfoErrorRunnable(Audio42112 audio)
    {
      this.audio = audio;
    }

    @Override
    public final void run()
    {
      this.audio.removeDialog(Audio42112.gettingTrackInfoDialog);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
