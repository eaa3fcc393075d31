/*
 * Fills Audio42112's track info fields for one item from a TrackMetadata result and replaces the
 * progress dialog with the track info dialog. The steps run in a fixed order: the progress dialog
 * is removed, the fields are reset and refilled, and the views are updated from them. Then
 * showingTrackInfo is set and prepareTrackInfo runs, and only after that is trackInfoDialog shown.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

  final class Audio42112_TrackInfoCallback
    implements TrackMetadataListener
  {
    final Audio42112 audio;
    final AudioItem item;

    Audio42112_TrackInfoCallback(Audio42112 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    /**
     * Shows the track info dialog for this item even when info is null. The tag fields are then
     * cleared, so values from an earlier item never stay on screen.
     */
    @Override
    public final void onTrackInfo(TrackMetadata info)
    {
      this.audio.removeDialog(Audio42112.gettingTrackInfoDialog);
      Audio42112.resetTrackInfo(this.audio);

      // Title and description always come from the item, never from info.
      this.audio.trackInfoTitle = this.item.title;

      if (info != null)
      {
        this.audio.trackInfoYear = info.year;
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
      }
      else
      {
        this.audio.trackInfoYear = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio42112.updateTrackInfoViews(this.audio);

      // The flag is set before the track info dialog is shown, so the dialog opens with loaded fields.
      this.audio.showingTrackInfo = true;
      Audio42112.prepareTrackInfo(this.audio);

      this.audio.showDialog(Audio42112.trackInfoDialog);
    }
  }
