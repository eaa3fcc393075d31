/*
 * Mutable holder whose four fields start as empty strings, so a reader that sets only some of them
 * leaves the rest non-null.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * The tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
