/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is kept in a volatile field
 * and also written to private SharedPreferences, so the static is... helpers can read it from
 * other components. The loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests work on, so a LOAD or setCurrentPlaylist must come first. A CANCEL request is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander
 * while onHandleIntent is still working.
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

public class Audio283241_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so their keys must be built from
	 * these constants rather than from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Private preferences file in which setStatus stores the status enum name under PREF_STATUS.
	 */
	final static String PLAYLISTMANAGER_PREFS =
		"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager";
	final static String PREF_STATUS = "STATUS";

	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX +
		"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX +
		"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX +
		"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX +
		"broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX +
		"broadcast.ERROR";

	// extras -
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
		"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
		"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
		"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
		"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
		"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX +
		"extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
		"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours

	/**
	 * Static, so it outlives each service instance while the process lives and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster = null;

	public Audio283241_PlaylistManager() {
		super("Audio283241_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any stored copy is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
										 Audio283241_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the stored copy is young enough. On cancel or load failure it
	 * returns null and leaves the status unchanged, so it stays LOADING. A stale copy sets STALE
	 * and returns null. A missing file sets NOT_FOUND, and other IO errors set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistStore();
		if (loader == null) {
			return null;
		}

		Playlist result = null;
		try {
			final long currentTimeMillis = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}

			// Worked example: with the default limit, a copy saved 25 hours ago gives 90,000,000 >
			// 86,400,000, so it is STALE. A negative difference, where the stored time is in the
			// future, is also treated as stale unless the limit is 0 or less.
			final long timeDiff = currentTimeMillis - loader.timestamp;
			if ((maxAgeMilliSecs <= 0) || ((timeDiff >= 0) && (timeDiff <= maxAgeMilliSecs))) {
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the fresh playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS,
																		 Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
															   PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only a completed save reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isSaved = false;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = (new Playlist.PlaylistStore(playlist));
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					isSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (isSaved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFS,
		MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is included so receivers can tell which step failed or was
	 * cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save that has started can finish writing
		// the file.
		if (status != PlaylistStatus.SAVING) {
			// don't cancel if saving
			if ((loader != null) &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															 DEFAULT_MAX_AGE_MILLISECS);
			// An empty or missing filename fails at once, before any store is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// cancelled is only ever set to true, so once a CANCEL arrives, every later LOAD in
			// this service instance ends as CANCELLED_LOADING.
			if (!cancelled &&
				((loader == null) || !loader.isCancelled()) &&
				((expander == null) || !expander.isCancelled())) {
				// A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
				// failed load, and that status goes out with the not-loaded broadcast.
				if (playlist != null) {
					Intent loadedIntent = null;
					if (playlist != null) {
						loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion turns the condensed current playlist into a full one built from four
			// string-array resources named in the intent.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist condensedPlaylist = currentPlaylist;
			if (condensedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String condensedPlaylistId = condensedPlaylist.id;
			// The resource IDs default to 0, so callers must supply all four IDs for
			// getStringArray to find the arrays.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. If saving is requested, savePlaylist then reports
			// ERROR_SAVING after the expanded broadcast.
			boolean saveAfterExpanding =
				!"".equals(filename) &&
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Expand the condensed playlist from the app's resources -
			Playlist fullPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, condensedPlaylist.id);
				return;
			} else if (condensedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander =
						new Playlist.PlaylistExpander(condensedPlaylist.id, condensedPlaylist.title);
					if (expander != null) {
						// These arrays are handed to addTracks together, so their entries are
						// expected to line up index by index.
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypeArray = resources.getStringArray(trackTypesResId);
						expander.description = condensedPlaylist.description;
						expander.category = condensedPlaylist.category;
						expander.author = condensedPlaylist.author;
						expander.artwork = condensedPlaylist.artwork;
						fullPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
														  trackTypeArray)
							.build();
					}
				}
			}

			// A cancel seen by the expander takes priority over any playlist it built, which is
			// then dropped.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, condensedPlaylistId);
			} else if (fullPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(fullPlaylist);
				if (fullPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist means a later SAVE writes the expanded
					// version.
					currentPlaylist = fullPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(fullPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, condensedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saving always uses the shared current playlist, not anything carried in the intent.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag a load or
	 * expansion that onHandleIntent is still running. The intent is still passed to super and
	 * queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, after which onDestroy also cancels any loader or expander
			// that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
