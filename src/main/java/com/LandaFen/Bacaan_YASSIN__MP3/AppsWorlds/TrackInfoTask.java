/*
 * Abstract AsyncTask base with no progress type, parameterised by its input and result. It adds
 * readTags, which turns a MediaMetadataRetriever that already has a data source into a
 * TrackMetadata.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info fetches, so a screen can cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the retriever's data source and releases it.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // Each tag goes through tag(), so a missing one stays an empty string, as in
        // TrackMetadata's defaults.
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // release runs only after all four tags are copied, so a failed release loses nothing. The
        // retriever must not be used after readTags returns.
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the source lacks, and that null is mapped to "".
        return value != null ? value : "";
    }
}
