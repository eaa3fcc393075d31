/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in a private preferences file and reports the outcome
 * through local broadcasts. A load reads a stored playlist and keeps it only if it is young
 * enough. An expand adds tracks from resource string arrays to the static current playlist, and a
 * save writes the current or just-expanded playlist to a file. The loaded or expanded playlist
 * becomes the current playlist inside the broadcast helpers, so expand and save need an earlier
 * load. Cancellation arrives on the main thread through onStartCommand and flags the loader and
 * expander, and the worker checks those flags once the work returns.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283240_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name here starts with getActionPrefix(); CANCEL is acted on in
     * onStartCommand, the other actions in onHandleIntent.
     */
    private static final String LOAD_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.CANCEL";
    private static final String SAVE_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a prefix without "Audio283240", so they do not start with the value returned
     * by getActionPrefix.
     */
    private static final String FILENAME_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long in milliseconds: zero or negative turns the freshness check off, and a
     * missing extra means one day.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Results go out only through LocalBroadcastManager, so only receivers inside this app's
     * process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.ERROR";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    private static final String STATUS_EXTRA = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS";

    /**
     * The last status is kept in this private file under PREF_KEY_STATUS so the static helpers can
     * read it without a service instance.
     */
    private final static String PREFS_NAME = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager";
    private final static String PREF_KEY_STATUS = "STATUS";
    /**
     * 86,400,000 ms, the age limit used when a load intent has no MAX_AGE extra.
     */
    private final static long DAY_MILLISECS = (24L * 60L * 60L * 1000L);

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is replaced only by the loaded and expanded
     * broadcast helpers.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile so the main thread's cancel paths see the objects the worker thread created; loader
     * holds whichever store ran last, load or save.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A receiver can match every action and broadcast name by this prefix.
     */
    static public String getActionPrefix() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.";
    }

    public Audio283240_PlaylistManager() {
        super("Audio283240_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked CANCELLED only when status is
        // not SAVING and the loader is pending or running.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if ((this.loader.isPending()) || (this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (this.expander != null) {
            if ((this.expander.isPending()) || (this.expander.isExpanding())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts while
        // onHandleIntent is still busy instead of waiting behind the current request.
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id stops the service even if intents are still queued,
            // and onDestroy then repeats the cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These three helpers read the persisted status, not the field, so any context can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return ((currStatus == PlaylistStatus.LOADING) || (currStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return ((currStatus == PlaylistStatus.SAVING) || (currStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(LOAD_ACTION, null, context, Audio283240_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, fileName);
        // A max age of 0 turns the freshness check off, so a load from this intent accepts a
        // playlist of any age.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written; saveStatus stores enum names, which valueOf
     * parses back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences appPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((appPreferences != null) && (appPreferences.contains(PREF_KEY_STATUS))) {
            result = PlaylistStatus.valueOf(appPreferences.
                    getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //
        // Obtain the intent action and perform the requested action
        //
        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DAY_MILLISECS);
                // An empty or missing file name fails at once with ERROR_LOADING, before any store
                // is created.
                if ((fileName == null) || ("".equals(fileName))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // Cancellation beats the result: any of the three flags turns even a loaded
                    // playlist into CANCELLED_LOADING, so no loaded broadcast is sent and the
                    // current playlist stays as it was.
                    if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) ||
                            ((this.expander != null) && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        this.broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the store reported failure; the broadcast carries that status.
                        this.broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; if nothing has set it, the
                // result is ERROR_EXPANDING with no ids in the error.
                final Playlist currPlaylist = Audio283240_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String playlistId = currPlaylist.id;
                    Playlist playlist = null;
                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes this check: with the flag true, "" gives no save at
                    // all, while null reaches savePlaylist and ends in an ERROR_SAVING broadcast
                    // after the expanded one.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // Checked before any resources are read, so an earlier CANCEL skips the work
                    // and reports CANCELLED_EXPANDING with the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's lists before
                                // addTracks receives the resource arrays.
                                this.expander.files = currPlaylist.files;
                                this.expander.titles = currPlaylist.titles;
                                this.expander.descriptions = currPlaylist.descriptions;
                                this.expander.trackTypes = currPlaylist.trackTypes;
                                playlist = this.expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The main thread can cancel the expander while it builds, so this check
                    // follows build and overrides a non-null result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist. The broadcast that follows also
                        // makes it the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        this.broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save follows the expanded broadcast, so clients learn of the new
                            // playlist even if the save then fails; status then moves on to SAVING
                            // and SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist returns; a null playlist or a null or empty
                // file name ends in ERROR_SAVING.
                this.savePlaylist(Audio283240_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the built playlist only when it is fresh, otherwise null. When the store reports
     * itself cancelled or failed, no status is set here and it stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = (now - this.loader.timestamp);
                    // With maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age is
                    // 3,600,000 and the playlist is fresh; a timestamp later than now gives a
                    // negative age, which is stale unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, but currentPlaylist is replaced only later,
                        // in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException err) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, final String fileName) {
        // Checked before status becomes SAVING, so bad input goes straight to ERROR_SAVING and no
        // store is built.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Because loader now holds the save store and status is SAVING, onDestroy leaves this
            // save alone.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    // SAVED is set only once save returns without throwing.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(fileName);
                } catch (IOException err) {
                    err.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio283240_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio283240_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Caches the playlist's status value in the application's Shared Preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so readStatus returns the new value before any broadcast
        // that follows is sent.
        this.status = newStatus;
        this.saveStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Send a broadcast back to the client that the playlist has been loaded successfully and
     * is available.
     *
     * @param playlist The {@link Playlist} that has been loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, final String fileName) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(PLAYLIST_LOADED_ACTION);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist changes just before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            Audio283240_PlaylistManager.setCurrentPlaylist(playlist);
            result.putExtra(FILENAME_EXTRA, fileName);
            result.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcastManager.sendBroadcast(result);
        }
    }

    /**
     * Notifies the client that the playlist could not be loaded.
     *
     * @param fileName The playlist file name.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent result = new Intent();
        result.setAction(PLAYLIST_NOT_LOADED_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds whatever the load left, such as STALE or NOT_FOUND, so clients can tell why
        // nothing was loaded.
        result.putExtra(STATUS_EXTRA, this.status.name());
        result.putExtra(FILENAME_EXTRA, fileName);
        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * Send a broadcast back to the client that the playlist has been expanded successfully and
     * is available.
     *
     * @param playlist The {@link Playlist} that has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(PLAYLIST_EXPANDED_ACTION);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one before receivers hear of it.
            Audio283240_PlaylistManager.setCurrentPlaylist(playlist);
            result.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcastManager.sendBroadcast(result);
        }
    }

    /**
     * Notifies the client that the playlist has been successfully saved.
     *
     * @param fileName The playlist file name.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME_EXTRA, fileName);
        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * Always carries the status; file name and playlist id are added only when non-null, so either
     * may be missing. Load and save errors pass the file name, expand errors the playlist id.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent result = new Intent();
        result.setAction(ERROR_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(STATUS_EXTRA, this.status.name());
        if (fileName != null) {
            result.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            result.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(result);
    }

    /*
     * Saves key/value preference pair in the application's Shared Preferences file
     */
    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences appPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
            if (appPreferencesEditor != null) {
                appPreferencesEditor.putString(key, status.name());
                appPreferencesEditor.commit();
            }
        }
    }
}
