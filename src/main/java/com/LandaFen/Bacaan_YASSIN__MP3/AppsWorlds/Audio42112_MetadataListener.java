/*
 * Hands a fetched metadata result to Audio42112.showTrackInfo along with the item this listener
 * was made for. On a fetch error it records the failing URL in Audio42112.lastBadHtml, but only
 * for the codes ERROR_NO_FIGURES and ERROR_UNREADABLE.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

  /**
   * A fetch callback tied to one item, which is handed on with the result so the handler knows
   * which entry it belongs to.
   */
  final class Audio42112_MetadataListener
    implements HtmlFetchTask.AudioListener
  {
    final Audio42112 audio;
    final AudioItem item;

    Audio42112_MetadataListener(Audio42112 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
      this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
      // Only ERROR_NO_FIGURES and ERROR_UNREADABLE keep the URL
      switch (code)
      {
      // For any other code, lastBadHtml keeps its previous value.
      default:
        return;
      // Both of these cases fall through to the assignment below the switch.
      case HtmlFetchTask.ERROR_NO_FIGURES:
      case HtmlFetchTask.ERROR_UNREADABLE:
      }
      this.audio.lastBadHtml = url;
    }
}
