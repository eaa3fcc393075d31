package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
