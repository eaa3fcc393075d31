package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Receives the result of fetching stream metadata for one audio item.
 */
final class Audio283240_MetadataListener implements HtmlFetchTask.AudioListener {
    final Audio283240 activity;
    final AudioItem item;

    Audio283240_MetadataListener(Audio283240 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio283240.showTrackInfoDialog(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML on the activity; other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadHtml = html;
        }
    }
}
