/*
 * Reads the tags of a track stored as an asset, off the main thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and passes it to TrackInfoTask's readTags.
 * onPostExecute then hands the result, or null, to the listener on the main thread.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The listener gets null when the file can't be read.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetFetchTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length pick out the asset's bytes inside the packaged file that the
            // descriptor refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The descriptor is closed on both paths, so the caller must not use it after
                // execute.
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
