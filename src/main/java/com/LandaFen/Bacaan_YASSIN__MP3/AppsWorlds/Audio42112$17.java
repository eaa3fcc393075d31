package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

  final class Audio42112$17
    implements TrackInfoListener
  {
    final Audio42112 audio;
    final AudioItem item;

    Audio42112$17(Audio42112 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    /**
     * Shows dialog 2 for this item even when info is null. The tag fields are then cleared, so
     * values from an earlier item never stay on screen.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      this.audio.removeDialog(3);
      Audio42112.access$5300(this.audio);

      this.audio.infoItemName = this.item.name;

      if (info != null)
      {
        this.audio.infoTitle = info.title;
        this.audio.infoArtist = info.artist;
        this.audio.infoAlbum = info.album;
      }
      else
      {
        this.audio.infoTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
      }

      this.audio.infoComment = "";
      this.audio.infoUrl = this.item.url;
      Audio42112.access$5100(this.audio);

      // The flag is set before dialog 2 is shown, so the dialog opens with loaded fields.
      this.audio.infoLoaded = true;
      Audio42112.access$5500(this.audio);

      this.audio.showDialog(2);
    }
  }
