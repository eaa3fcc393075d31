/*
 * A single-method callback; implementations must handle a null argument.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Receives the tags read by AssetFetchTask or CacheFetchTask, or null when none could be read.
 */
public interface TrackMetadataListener {
    void onTrackInfo(TrackMetadata metadata);
}
