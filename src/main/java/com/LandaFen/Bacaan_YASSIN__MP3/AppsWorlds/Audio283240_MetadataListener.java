/*
 * Carries one HtmlFetchTask result back to Audio283240 for a fixed activity and item. Metadata
 * goes to the static showTrackInfoDialog together with the item. Two error codes record the
 * failing URL in the activity's lastBadHtml field, and every other code is ignored.
 */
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
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_FIGURES and ERROR_UNREADABLE keep the URL on the activity; other errors are dropped.
        if ((errorCode == HtmlFetchTask.ERROR_NO_FIGURES) || (errorCode == HtmlFetchTask.ERROR_UNREADABLE)) {
            activity.lastBadHtml = url;
        }
    }
}
