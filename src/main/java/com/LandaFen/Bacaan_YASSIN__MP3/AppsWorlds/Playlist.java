/*
 * Holds a screen's tracks, the current index and the shuffle and repeat modes, and moves through
 * them with moveToNext and moveToPrevious. Navigation goes through a play order: the natural index
 * order, or a shuffled list of indices kept in order. PlaylistBuilder makes a playlist from
 * resource arrays, PlaylistExpander also fetches remote M3U entries, and PlaylistStore reads and
 * writes a playlist as JSON. All three fill the private items list directly and set currentIndex
 * to 0 when there are tracks.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. Shuffling
 * changes only the play order; the tracks keep the order of the screen's arrays.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the player moves on: MANUAL is a user's next, END_OF_TRACK the end of a track, which
     * repeats it under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    public String id;
    public String title;
    public String folder;
    /**
     * The entries a PlaylistBuilder built the tracks from, in the form of the screen's arrays. An
     * expanded playlist has none, so expanding it again does not add them twice.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex turns any index outside the items into -1.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order holds each item index once. It is rebuilt whenever its size no
     * longer matches the items.
     */
    private List<Integer> order;

    /**
     * A playlist can be expanded when one of its entries is a remote playlist.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType typeOf(String name) {
        // valueOf throws IllegalArgumentException for a name that matches no TrackType, so every
        // type entry must name one.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id never matches anything, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Compares by reference only.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares in order, so the same tracks in a different order do not count as the same.
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Collects every index except the current one, shuffles them, then puts the current index
        // first. With 4 tracks and current 2, a result could be [2, 0, 3, 1]. With no current
        // track, all indices are shuffled and none is put first.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Catches both a missing order and one made before the track count changed.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // In sequential mode a fresh list [0..size-1] is built on every call.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Returns false when there is no next track: the end of the play order with repeat off.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual next still moves on under ONE_TRACK. Only the end of a track replays it, by
        // leaving currentIndex unchanged.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position 0 picks the first track in the play
        // order.
        int position = sequence.indexOf(currentIndex) + 1;
        // Past the end of the order, the end of a track with repeat off stops the playback. A
        // manual next, or any repeat mode, wraps to the start. E.g. with 3 sequential tracks and
        // current 2, position is 3: END_OF_TRACK with OFF returns false, and otherwise the current
        // index becomes 0.
        if (position >= sequence.size()) {
            if (repeatMode == RepeatMode.OFF && reason == AdvanceReason.END_OF_TRACK) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Before the start, ALL_TRACKS wraps to the last track in the order, and any other
            // mode stays on the first.
            position = repeatMode == RepeatMode.ALL_TRACKS ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    private void addTrack(String file, String title, String description, AudioItem.TrackType type) {
        items.add(new AudioItem(title, file, description, type));
    }

    private static String entry(String[] array, int index) {
        // A missing or short array gives "" instead of throwing, so titles and descriptions may be
        // shorter than files.
        return array != null && index < array.length ? array[index] : "";
    }

    private static String[] join(String[] first, String[] second) {
        // Sized for both parts, with null counting as empty. join(null, null) gives an empty
        // array, and a repeated join appends.
        String[] joined = new String[(first != null ? first.length : 0) + (second != null ? second.length : 0)];
        int i = 0;
        for (String[] part : new String[][]{first, second}) {
            if (part != null) {
                for (String value : part) {
                    joined[i++] = value;
                }
            }
        }
        return joined;
    }

    /**
     * Builds a playlist from a screen's four arrays. A remote playlist entry is left for
     * PlaylistExpander and gives no track here.
     */
    public static class PlaylistBuilder {
        /**
         * The playlist's name, e.g. "Audio283239/playlist_1"; it becomes its title.
         */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String id;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The builder takes no state from the context.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Each call appends to the arrays from earlier calls, so several resource sets make
            // one list, kept in call order.
            files = join(files, resources.getStringArray(filesRes));
            titles = join(titles, resources.getStringArray(titlesRes));
            descriptions = join(descriptions, resources.getStringArray(descriptionsRes));
            trackTypes = join(trackTypes, resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = path;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            for (int i = 0; files != null && i < files.length; i++) {
                // trackTypes needs an entry for each file, since entry gives "" for a missing one,
                // and typeOf throws on a name that is no TrackType.
                AudioItem.TrackType type = typeOf(entry(trackTypes, i));
                if (type != AudioItem.TrackType.PLAYLIST) {
                    playlist.addTrack(files[i], entry(titles, i), entry(descriptions, i), type);
                }
            }
            if (playlist.size() > 0) {
                playlist.currentIndex = 0;
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. A store does one load or
     * one save; state tells how far it got.
     */
    public static class PlaylistStore {
        public enum State {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED while load runs. load checks it
         * after each line it reads.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private Playlist loaded;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when no playlist was saved under fileName, and an
         * IOException when the file can't be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            InputStream in = context.openFileInput(fileName);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    text.append(line);
                }
                // A cancelled load returns normally with nothing loaded, so createPlaylist gives
                // null.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp, mode, tracks or currentIndex key throws JSONException,
                // which marks the store FAILED.
                timestamp = json.getLong("timestamp");
                Playlist result = new Playlist();
                // The null fallback turns a field that save left out back into null rather than an
                // empty string.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.category = json.optString("category", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    result.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                // Assigned directly, with no check against the loaded tracks, so it is whatever
                // save wrote.
                result.currentIndex = json.getInt("currentIndex");
                loaded = result;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist createPlaylist(Context context) {
            // Null until a load reaches DONE, and the context is not used.
            return loaded;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                // putOpt skips null values, so the key is left out, and load reads it back as
                // null.
                out.putOpt("id", playlist.id);
                out.putOpt("title", playlist.title);
                out.putOpt("folder", playlist.folder);
                out.putOpt("description", playlist.description);
                out.putOpt("author", playlist.author);
                out.putOpt("artwork", playlist.artwork);
                out.putOpt("category", playlist.category);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name. The JSON is built in full
                // before the file is opened.
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the full playlist of an expandable screen: every remote playlist entry is fetched
     * and its entries become tracks. An entry that can't be fetched gives no tracks.
     */
    public static class PlaylistExpander {
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String description;
        public String author;
        public String artwork;
        public String category;
        private final String id;
        private final String title;
        /**
         * Volatile so that the status checks and cancel can run on other threads while build runs.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = join(this.files, files);
            this.titles = join(this.titles, titles);
            this.descriptions = join(this.descriptions, descriptions);
            this.trackTypes = join(this.trackTypes, trackTypes);
            return this;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isExpanding() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Runs on the caller's thread and fetches over the network; returns null when cancelled.
         */
        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // Stops between entries once cancelled. addEntries also checks the flag between lines.
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = typeOf(entry(trackTypes, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // The fetched tracks take the remote entry's place, so the order of entries is
                    // kept.
                    addEntries(playlist, files[i]);
                } else {
                    playlist.addTrack(files[i], entry(titles, i), entry(descriptions, i), type);
                }
            }
            // Set even on cancel, so isExpanding turns false whichever way build ends.
            finished = true;
            if (cancelled) {
                return null;
            }
            if (playlist.size() > 0) {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        /**
         * Reads an M3U playlist: each URL line is a remote track, titled by the #EXTINF line
         * before it.
         */
        private void addEntries(Playlist playlist, String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String entryTitle = "";
                    String line;
                    // Tracks added before a cancel stay in the playlist, but build then returns
                    // null.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // The title is everything after the first comma, e.g.
                            // "#EXTINF:215,Surah Yasin" gives "Surah Yasin". With no comma,
                            // indexOf gives -1 and the whole line becomes the title.
                            entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            playlist.addTrack(new URL(new URL(url), line).toString(), entryTitle, "",
                                    AudioItem.TrackType.REMOTE);
                            // Cleared so an entry without its own #EXTINF line does not take the
                            // last title.
                            entryTitle = "";
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // A failed fetch, or a bad entry URL, ends this entry. Any tracks it already added
                // stay, and the other entries are still processed.
                Log.w(TAG, "Unable to expand " + url, e);
            }
        }
    }
}
