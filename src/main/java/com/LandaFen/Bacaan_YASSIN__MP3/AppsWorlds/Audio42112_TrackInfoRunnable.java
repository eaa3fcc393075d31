/*
 * Shows the track info dialog for one item using only the item's title and description. Year,
 * artist, album and shoutcast are always emptied, the views are refreshed, showingTrackInfo is
 * set, and trackInfoDialog is shown in place of the progress dialog.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

  final class Audio42112_TrackInfoRunnable
    implements Runnable
  {
    final Audio42112 audio;
    final AudioItem item;

    Audio42112_TrackInfoRunnable(Audio42112 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.audio.removeDialog(Audio42112.gettingTrackInfoDialog);
      Audio42112.resetTrackInfo(this.audio);
      // Unlike Audio42112_TrackInfoCallback, prepareTrackInfo runs here before the fields are
      // filled and before showingTrackInfo is set.
      Audio42112.prepareTrackInfo(this.audio);

      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoYear = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio42112.updateTrackInfoViews(this.audio);

      this.audio.showingTrackInfo = true;

      this.audio.showDialog(Audio42112.trackInfoDialog);
    }
  }
