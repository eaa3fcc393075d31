/*
 * Checks Playlist on the resources of screen Audio283239 in three ways: building from the four
 * track arrays, a save and load round trip through PlaylistStore, and PlaylistExpander with no
 * server to fetch from. screenPlaylist is the shared fixture, built fresh in each test, and titles
 * flattens a playlist so that one array comparison also checks order.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules the managers' jobs rest on. Shuffle play order is covered by AudioServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // path comes back as the title after a save and load, and it prefixes each local file's
        // URI, as getUri(1) shows below.
        builder.path = "Audio283239/playlist_1";
        builder.id = "Audio283239";
        return builder.addTracks(app, R.array.Audio283239_track_files, R.array.Audio283239_track_titles,
                R.array.Audio283239_track_descriptions, R.array.Audio283239_track_types).build();
    }

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.getItem(i).title;
        }
        return titles;
    }

    @Test
    public void builtFromAScreensArraysInOrderWithoutThePlaylistEntry() {
        Playlist playlist = screenPlaylist();

        // Four entries, although the test name says the arrays also hold a playlist entry, which
        // the build leaves out.
        assertArrayEquals(new String[]{"Recitation 1", "Recitation 2", "Recitation 3", "Live recitation"},
                titles(playlist));
        assertEquals("Audio283239/playlist_1/track_2.wav", playlist.getUri(1));
        assertEquals("Surah Yasin, verses 33 to 50", playlist.getItem(2).description);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(2).type);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(3).type);
        assertEquals(0, playlist.getCurrentIndex());
        // The screen's arrays count as expandable, while one unrelated array passed for both
        // arguments does not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio283239_track_types, R.array.Audio283239_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void savedAndLoadedAgainWithTheSameTracksModesAndCurrentTrack() throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A non-zero index, so the round trip proves the current track is stored and not reset to
        // 0.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistStore(playlist).save(app, "playlist.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "playlist.json");
        Playlist loaded = store.createPlaylist(app);

        assertTrue(playlist.hasSameTracks(loaded));
        assertEquals("Surah Yasin, verses 33 to 50", loaded.getItem(2).description);
        assertEquals("Audio283239", loaded.id);
        assertEquals("Audio283239/playlist_1", loaded.title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    /**
     * Offline: no content server runs here, so the remote playlist can't be fetched.
     */
    @Test
    public void expanderKeepsTheOtherEntriesWhenTheRemotePlaylistCannotBeFetched() {
        // Takes the id and path directly instead of a builder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio283239", "Audio283239/playlist_1");
        Playlist expanded = expander.addTracks(
                app.getResources().getStringArray(R.array.Audio283239_track_files),
                app.getResources().getStringArray(R.array.Audio283239_track_titles),
                app.getResources().getStringArray(R.array.Audio283239_track_descriptions),
                app.getResources().getStringArray(R.array.Audio283239_track_types)).build();

        // Same tracks as the plain build, so the failed fetch adds nothing and drops nothing.
        assertTrue(screenPlaylist().hasSameTracks(expanded));
        // The current index stays at the start.
        assertEquals(0, expanded.getCurrentIndex());
    }
}
