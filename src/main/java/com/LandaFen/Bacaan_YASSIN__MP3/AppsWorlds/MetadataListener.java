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
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastHtml. All other codes are ignored.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            this.owner.lastHtml = url;
        }
    }
}
