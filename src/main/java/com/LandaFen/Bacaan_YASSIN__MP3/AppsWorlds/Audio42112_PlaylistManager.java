/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * result as a local broadcast. Callers start it with intents (createLoadIntent builds the load
 * one). onHandleIntent dispatches by action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistStore, and expansion fills a Playlist.PlaylistExpander from string-array
 * resources. Each step records a PlaylistStatus through setStatus, both in a volatile field and in
 * private shared preferences, so static helpers such as readStatus can check progress from any
 * context. The loaded or expanded playlist is kept in a static field, and an expand request needs
 * it to be set first; a cancel intent is acted on at once in onStartCommand.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio42112_PlaylistManager extends IntentService {

    /**
     * Prefixes every action and broadcast name; getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    private static final String ACTION_PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.";

    // the extra keys do not contain the "Audio42112." part
    private static final String EXTRA_KEY_PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    /**
     * Key under which setStatus stores the enum name in the PREFS_NAME file; readStatus reads the
     * same key.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PREFS_NAME = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager";

    /**
     * Static, so it is shared by every instance in the process and outlives one run of the
     * service; set by the loaded and expanded broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because cancel() and onDestroy() touch these fields from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; its broadcasts reach only receivers registered in this process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio42112_PlaylistManager() {
        super("Audio42112_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio42112_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file saved at any
        // time is accepted; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Works from any component without a reference to the running service; an absent key gives
     * UNKNOWN, and the stored string must be a PlaylistStatus constant name, as saveStatus writes
     * it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish its write; a pending or running load is marked
        // cancelled, which the load branch of onHandleIntent checks when store.load returns.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the thread that delivers the intent, because onHandleIntent takes
            // one intent at a time and a queued cancel would only run after the load or expansion
            // it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancel();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PlaylistManager, but it will not hold up anything else.
     * When all requests have been handled, PlaylistManager stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent the Intent to be processed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, since cancel() or onDestroy may have flagged
                    // the request while store.load ran; a cancelled expander left from an earlier
                    // intent in this instance also counts.
                    if (cancelRequested ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        broadcastPlaylistNotLoaded(filename);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by a previous load or by
                // setCurrentPlaylist; without one the request fails at once.
                Playlist theCurrentPlaylist = getCurrentPlaylist();
                if (theCurrentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = theCurrentPlaylist.id;
                // Each id defaults to 0, which is never a valid resource id, so the caller must
                // supply all four array ids.
                int playlistFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, and "".equals(null) is false, so saving is still
                // attempted and savePlaylist then reports ERROR_SAVING; only an explicit empty
                // string turns saving off.
                boolean saveAfterExpanding =
                        (!"".equals(playlistFilename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, theCurrentPlaylist.id);
                    return;
                } else if (theCurrentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before use so cancel() can reach the expander while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(
                                theCurrentPlaylist.id,
                                theCurrentPlaylist.title);
                        if (expander != null) {
                            String[] files =
                                    res.getStringArray(playlistFilesResId);
                            String[] titles =
                                    res.getStringArray(playlistTitlesResId);
                            String[] descriptions =
                                    res.getStringArray(playlistDescriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(playlistTrackTypesResId);

                            // The expanded playlist keeps the current playlist's metadata; only
                            // its tracks come from the resource arrays.
                            expander.description = theCurrentPlaylist.description;
                            expander.artwork = theCurrentPlaylist.artwork;
                            expander.author = theCurrentPlaylist.author;
                            expander.category = theCurrentPlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any playlist that was built, which is
                // then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The order is: status EXPANDED, AudioService gets the playlist, the broadcast
                    // makes it current, and only then the optional save, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, which becomes current in
                    // broadcastPlaylistExpanded below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the store loads without cancel or failure and the file is
     * fresh enough; every other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMillisecs) {
        Playlist result = null;

        // Kept in the field so cancel() and onDestroy can mark this load cancelled.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Captured before loading, so the age is measured from when the request started.
                long currentTime = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = currentTime - store.timestamp;
                    // With the one-day default of 86,400,000 ms and a timestamp two days old, age
                    // is 172,800,000, so the file is STALE and null is returned; a negative age,
                    // from a timestamp later than now, is stale too, and a max of 0 skips the
                    // check.
                    if (maximumAgeMillisecs > 0L && (age < 0L || age > maximumAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Used by both the save and expand branches; it sends its own saved or error broadcast, so
     * callers do not.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store in the field, so cancel() can mark this save cancelled,
            // while onDestroy leaves it alone because the status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The volatile field serves this instance and its broadcasts; the preferences copy serves
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell a cancel from a loading, expanding or
     * saving error; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            message.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(message);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_LOADED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver that calls getCurrentPlaylist sees the new playlist.
        setCurrentPlaylist(playlist);
        message.putExtra(EXTRA_FILENAME, filename);
        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(message);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        message.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(message);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(message);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_EXPANDED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before the broadcast, so receivers read the expanded playlist, not the one
        // it was built from.
        setCurrentPlaylist(playlist);
        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(message);
    }

    /**
     * Runs on the thread that delivered the intent, alongside the worker: the flag is seen by the
     * checks in onHandleIntent, and the store and expander are stopped directly.
     */
    private void cancel() {
        cancelRequested = true;
        if (store != null)
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        if (expander != null)
            expander.cancel();
        // onDestroy repeats the cancellation of the store and expander. A new instance starts with
        // cancelRequested false.
        stopSelf();
    }
}
