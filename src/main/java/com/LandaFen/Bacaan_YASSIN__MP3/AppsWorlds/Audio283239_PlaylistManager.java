/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a stored
 * playlist through Playlist.PlaylistStore, can reject it as stale by age, and keeps the result in
 * the static currentPlaylist. An expand appends tracks from four string-array resources to that
 * playlist with Playlist.PlaylistExpander and may then save it, while a save writes
 * currentPlaylist to a file. Each status change goes to a volatile field and to shared
 * preferences, so static helpers can read progress from other components. Cancel intents are acted
 * on in onStartCommand on the main thread, ahead of the queue, by flagging the running store or
 * expander.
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

public class Audio283239_PlaylistManager extends IntentService {
    /**
     * The action strings and the broadcast strings below all start with the value returned by
     * getActionPrefix; the extra keys use a different prefix that lacks the Audio283239 segment.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status constant's name in the preferences file named
     * PREFERENCES_NAME.
     */
    public static final String STATUS_PREFS_KEY = "STATUS";
    public static final String PREFERENCES_NAME = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it mirrors the value persisted in preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * The store and expander of the job in progress; onStartCommand and onDestroy reach into them
     * from the main thread to cancel work.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this and no code here clears it, so load and expand jobs that run
     * later on the same instance end as cancelled; save jobs do not check it.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance; load and expand replace it, save reads it,
     * and other classes use the static getter and setter.
     */
    private static Playlist currentPlaylist;

    // The name to be used for the worker thread
    public Audio283239_PlaylistManager() {
        super("Audio283239_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without this extra would get a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio283239_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on staleness, a missing file, an I/O error, or a store that cancelled or
     * failed, and hands the playlist to AudioService only on success. The time is sampled before
     * loading, so a slow read does not add to the measured age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // Example: with maxAgeMillis of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the status becomes
                    // STALE; a negative age, from a timestamp after now, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, from any component of the app; UNKNOWN is returned
     * when nothing has been stored yet. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * PREFERENCES_NAME plus a dot is the common start of every ACTION_ and BROADCAST_ string in
     * this class.
     */
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when store.save throws,
     * it ends in ERROR_SAVING with an error broadcast. Success sets SAVED before broadcasting, so
     * a receiver that calls readStatus sees the final state.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first because broadcastError copies status into its intent; commit then
     * writes the preferences synchronously on this worker thread before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREFS_KEY, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries whatever status was set last, so each caller calls setStatus just before this; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast path dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished store work unless a save is in progress, and stop any running expansion
        if (status != PlaylistStatus.SAVING) {
            // The store is cancelled by setting its state field directly, the same way
            // onStartCommand does.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading, since a cancel intent can arrive on
                    // the main thread while store.load runs; an expander left cancelled by an
                    // earlier expand job also counts.
                    if (!cancelRequested && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            ok = true;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return; // Exit early
                    }
                    if (ok) {
                        // Send broadcast
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the base that later expand and save intents
                        // work on.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, fileName);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    } else {
                        // Send broadcast
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever the last load or expand left in currentPlaylist;
                // with none, it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Missing extras default to 0, which is not a valid resource id, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check, so saving can still be requested and then
                // ends in ERROR_SAVING inside savePlaylist; only an empty string turns saving off.
                boolean saveAfterExpanding = !("".equals(fileName))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist fullPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's arrays before
                            // addTracks adds the resource arrays.
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;
                            fullPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because onStartCommand or onDestroy can cancel the expander
                // from the main thread while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (fullPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and currentPlaylist is replaced
                    // below so the optional save writes the expanded playlist.
                    AudioService.onPlaylistExpanded(fullPlaylist);
                    ok = true;
                    if (ok) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = fullPlaylist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    // The save runs in the same worker pass, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(currentPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set here as well because savePlaylist sets SAVING only after its arguments pass
                // validation; a null currentPlaylist or file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy cancelling any remaining
                // store or expander work; super is still called with the intent afterwards.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
