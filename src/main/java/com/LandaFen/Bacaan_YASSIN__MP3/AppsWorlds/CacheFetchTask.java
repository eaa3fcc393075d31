/*
 * Takes a url in doInBackground and reads its tags with MediaMetadataRetriever, from the
 * downloaded file or from the server. onPostExecute then hands the result, or null, to the
 * listener.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track: from the downloaded file when the shared cache holds it,
 * otherwise from the server. The listener gets null when neither can be read.
 */
public class CacheFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public CacheFetchTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String url = params[0];
        // Looks up the cache through the shared file name PlaylistAdapter uses; a null cache means
        // reading from the server.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.AUDIO_CACHE_FILE);
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (cache != null && cache.isDownloaded(url)) {
                retriever.setDataSource(cache.getPath(url));
            } else {
                // An empty header map: the request is made with no extra headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
