package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
