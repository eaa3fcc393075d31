package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

  final class Audio42112$18
    implements Runnable
  {
    final Audio42112 audio;
    final AudioItem item;

    Audio42112$18(Audio42112 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.audio.removeDialog(3);
      Audio42112.access$5300(this.audio);
      Audio42112.access$5500(this.audio);

      this.audio.infoItemName = this.item.name;
      this.audio.infoTitle = "";
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoComment = "";
      this.audio.infoUrl = this.item.url;
      Audio42112.access$5100(this.audio);

      this.audio.infoLoaded = true;

      this.audio.showDialog(2);
    }
  }
