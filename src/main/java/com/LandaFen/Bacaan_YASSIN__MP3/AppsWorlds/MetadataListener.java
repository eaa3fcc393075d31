/*
 * Passes the metadata fetched for one AudioItem to its Audio283241 owner for display, and for two
 * error codes stores the failing URL on the owner.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

final class MetadataListener implements HtmlFetchTask.AudioListener {

    final Audio283241 owner;
    final AudioItem item;

    MetadataListener(Audio283241 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item given at construction is passed with the metadata, so the two always belong to
        // the same request.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_FIGURES and ERROR_UNREADABLE record the URL in lastBadHtml. All other codes
        // are ignored.
        if ((errorCode == HtmlFetchTask.ERROR_NO_FIGURES) ||
                (errorCode == HtmlFetchTask.ERROR_UNREADABLE)) {
            this.owner.lastBadHtml = url;
        }
    }
}
