/*
 * Shows a list of audio tracks built from resource arrays, drives a bound playback service and a
 * bound cache service, and keeps a control panel in step with the player's local broadcasts.
 * onCreate either builds the playlist from the arrays or asks a playlist manager service to load
 * or expand one; PlaylistManagerReceiver takes the reply, hands it to the player through
 * syncServicePlaylist and shows it through refreshList. Service bindings and the four broadcast
 * receivers are set up in onStart and released in onStop. Track info runs from
 * gettingTrackInfoDialog through a fetch task started in onPrepareDialog and showTrackInfo to
 * trackInfoDialog.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The view click listener serves the control panel buttons, and the two PlaylistAdapter listener
 * interfaces let each list row call back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio42112 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistTrackListener, PlaylistAdapter.PlaylistMenuListener
{
	// Determines whether the parent activity is reachable
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Preferences used for the shuffle and repeat modes
	private static final String PREFS_NAME = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioActivity";
	/**
	 * Both mode preferences hold an enum constant's name, written by setShuffleMode or
	 * setRepeatMode and read back with valueOf, so renaming a ShuffleMode or RepeatMode constant
	 * stops values saved under the old name from being read.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups (also used as permission request codes)
	private static final int ringtoneMenuId = 1;
	/**
	 * onCreateTrackContextMenu adds entries whose group id selects the action and whose item id is
	 * the track index, and onContextItemSelected switches on the group. Groups 1 to 3 are also
	 * passed as permission request codes, so onRequestPermissionsResult can map the code back to
	 * ringtone, notification or alarm; changing them means changing both switches.
	 */
	private static final int notificationSoundMenuId = 2;
	private static final int alarmSoundMenuId = 3;
	private static final int shareMenuId = 4;
	private static final int trackInfoMenuId = 6;
	private static final int cacheAndPlayTrackMenuId = 11;
	private static final int cacheTrackMenuId = 12;
	private static final int cancelDownloadMenuId = 13;
	private static final int playTrackMenuId = 14;
	private static final int playSelectedTrackMenuId = 15;
	private static final int pauseTrackMenuId = 16;
	private static final int stopTrackMenuId = 17;
	private static final int resetTrackMenuId = 18;
	private static final int deleteCachedFileMenuId = 19;

	/**
	 * Request code for the system write settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the sound setting flow, and its value sits apart from
	 * the 1 to 3 permission codes.
	 */
	private static final int writeSettingsRequestCode = 50;

	// Dialog ids
	static final int trackInfoDialog = 2;
	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; preparing the
	 * progress dialog starts the fetch, and the other dialog shows the result.
	 */
	static final int gettingTrackInfoDialog = 3;

	// Saved instance state keys
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; a key changed in only one
	 * of the two restores a default instead of the saved value.
	 */
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String LastBad7Html = "LastBad7Html";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String StatusText = "StatusText";

	// Constants for analytics
	private static final String AudioAnalyticsActivityType = "Audio";
	/**
	 * Event action logged each time a track is started from a row, the context menu or the play
	 * button.
	 */
	private static final String PlayAction = "Play";

	/**
	 * Original toolbar colour from onToolbarSwatchReady, used as the music control panel
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, and updatePlayerUi and the
	 * state receiver compare it with the no_track string to decide whether the title should be
	 * replaced.
	 */
	private String statusText;

	// Audio service
	private AudioService audioService;
	/**
	 * Null until the binding made in onStart completes, and again after onDestroy, so it is
	 * checked before use.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection's callback until onStop; onStart binds the cache service
	 * again only when this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept: each cache broadcast cancels the previous task before
	 * starting a new one, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, read from the view in onSaveInstanceState, reset to 0
	 * for each new result and applied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set from the context menu, cleared when a result
	 * arrives or the fetch is cancelled, and saved in the bundle so a recreated activity treats
	 * the fetch as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * isNewHtml compares a live stream's URL with this value; when they are equal no status page
	 * fetch starts and the info dialog opens with empty metadata. It is carried across recreation
	 * in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides whether
	 * onCreate starts a load, whether onRestart reloads or re-expands, and whether onStop saves
	 * the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the service and a playlist are present, either
	 * in the connection callback or in refreshList, and the flag is then cleared.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Action bar actions
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh animation made while refreshItem did not exist yet;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be up; both ways of closing it clear the flag, and
	 * it is saved so recreation can reopen the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * After the connection callback adopts the service's playlist, this is the object the service
	 * returned from getPlaylist, so index and mode changes made here land on the player's
	 * playlist.
	 */
	private Playlist currentPlaylist;

	// Control panel
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks the resource id up; the share texts use it for the app name.
	 */
	int appNameResId = -1;

	// Variables used for setting ringtone, notification and alarm
	private int pendingRequestCode = -1;
	/**
	 * Sound type and track index of a set sound request waiting on a permission dialog or the
	 * settings screen; -1 in both means nothing is pending, and the completion and decline paths
	 * reset them.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	// Icon colors
	private int playColor = 0xDFFFFFFF;
	/**
	 * Both colours start as a fixed default and are replaced in applyToolbarColors; playColor
	 * tints active controls and accentColor inactive indicators.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only when the connection arrives, so bindRequested stops onStart
	 * from binding a second time in between; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the elapsed time view gets on the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; fetch callbacks go
	 * through it to reach the views.
	 */
	final private Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
	 * priority over autoPlayPending and is cleared after its first use.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs after the bind in onStart or playTrack; it refreshes the controls, then decides
		// whose playlist wins before any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the steps below check audioService
			// for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update the player UI
			updatePlayerUi();

			// Blink the elapsed time if our playlist is paused
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// A paused track of our playlist shows its elapsed time blinking, matching what
				// the Paused broadcast does.
				startBlinking();
			}

			// Check for playlist changes
			if (currentPlaylist != null && audioService != null)
			{
				// The service's playlist wins when it is the same playlist, so the list shows the
				// service's current index and state; an empty or missing service playlist is
				// replaced by ours.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0)
				{
					// Update our playlist if it's the same one
					if (currentPlaylist.isSamePlaylist(playlist))
					{
						// Adopting the service's instance makes later index and mode changes here
						// reach the playlist the player uses.
						currentPlaylist = playlist;
						audioService.startPosition = 0;	// no adjustment to track index
						audioService.setStopAfterCurrent(false);

						// Get the playlist adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// Null when refreshList has not built the adapter yet; refreshList picks
						// up the new currentPlaylist when it runs.
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					// No active playlist in the service, so give it this one
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;	// no adjustment to track index
					audioService.setStopAfterCurrent(false);
				}

				// Auto-play happens here only when the playlist arrived before the connection;
				// otherwise refreshList handles it. Example: AutoPlayTrack 2 plays track 2 and
				// resets both values, so a later reconnect does not start it again.
				if (autoPlayTrack >= 0)
				{
					// Play the requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					// Play the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refresh the indicators
			refreshModeIndicators();
		}


		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Cache connection, bound in onStart and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// As soon as it is bound, the cache service gets the adapter's cache file and a merge
			// of this screen's data file is scheduled; CacheSyncTask and several context menu
			// actions need this service to be non-null.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(PlaylistAdapter.AUDIO_CACHE_FILE);
			audioCacheService.scheduleMerge("Audio42112_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
		}
	};

	// Toggles the elapsed time between visible and invisible
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the elapsed time between visible and invisible; stopBlinking stops
			// the timer and leaves the view visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * One-second loop that moves the seek bar and elapsed time while the player runs; it ends once
	 * the player is no longer playing, and updatePlayerUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Without the service the loop ends and is not posted again.
			if (audioService == null)
				return;

			// Update the UI if we have the seek bar
			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the player has no position yet; the bar gets -1 as progress and the
				// label shows 0:00. After either branch the loop is posted again only while
				// isPlaying is true, so a pause ends it.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				// If we're still playing, re-run this loop
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};


	/**
	 * Share text for a list item. Example: title "T", album empty, artist "A", year "Y" gives "T
	 * (A, Y)"; a shareable URL "u" makes it "T (A, Y) u"; the result then fills the listening_to
	 * format.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			// A missing or empty title falls back to the item URL, and with neither the empty
			// string is formatted.
			String stationTitle = audioItem.title;
			if (stationTitle != null && stationTitle.length() > 0)
			{
				// Add the details if we have any
				boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
				// Parentheses are added only when at least one detail exists, and ", " goes only
				// between details that are present, so no empty slots appear.
				if (haveAlbum || haveArtist || haveYear)
				{
					StringBuilder builder = new StringBuilder(stationTitle + " (");
					if (haveAlbum)
					{
						builder.append(audioItem.album);
						if (haveArtist)
						{
							builder.append(", ");
							builder.append(audioItem.artist);
						}
						if (haveYear)
						{
							builder.append(", ");
							builder.append(audioItem.year);
						}
					}
					else
					if (haveArtist)
					{
						builder.append(audioItem.artist);
						if (haveYear)
						{
							builder.append(", ");
							builder.append(audioItem.year);
						}
					}
					else
					if (haveYear)
						builder.append(audioItem.year);
					builder.append(")");
					stationTitle = builder.toString();
				}

				// Add the URI if needed
				if (audioItem.isUrlShareable())
				{
					// stationTitle is not empty on this path, so a space always separates it from
					// the URL.
					result = (stationTitle.length() > 0 ? stationTitle + " " : stationTitle) + audioItem.url;
				}
				else
					result = stationTitle;
			}
			else
			{
				// Use the URI
				String url = audioItem.url;
				if (url != null && url.length() > 0)
					result = audioItem.url;
			}
		}

		return getString(R.string.listening_to, result);
	}


	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission exists.
	 * Without it the request is kept in pendingRequestCode and pendingTrackIndex and the outcome
	 * arrives in onRequestPermissionsResult; with it setAsSoundFile runs at once and the pending
	 * state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Callers reach this only after canWriteSettings passed, so this is the second of the two
		// permissions the flow needs.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Only OK keeps the pending values, because onRequestPermissionsResult
						// reads pendingTrackIndex after the system dialog; Cancel clears them.
						boolean taken = false;
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								taken = true;
								// Uses the field rather than the parameter because the listener
								// runs later; both hold the same code at this point.
								ActivityCompat.requestPermissions(Audio42112.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
						if (!taken)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);
				// The pending state stays set until the user answers; a back press goes to
				// cancelListener, which clears it.
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			// Pending values stay until onRequestPermissionsResult, which resets them whatever the
			// result.
			return;
		}

		// Permission has already been granted
		switch (requestCode)
		{
			// Only codes 1 to 3 map to a sound type; any other code sets nothing and just clears
			// the pending state.
			case ringtoneMenuId:
				setAsSoundFile(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case notificationSoundMenuId:
				setAsSoundFile(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case alarmSoundMenuId:
				setAsSoundFile(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Reset the pending state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Asks the playlist manager to load the saved playlist file; the reply is a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and not loaded leads to expandPlaylist. onCreate passes one
	 * day, or 0 when track info was showing, and onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds)
	{
		Intent intent =
			new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.action.LOAD",
				null,
				this,
				Audio42112_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42112_playlist.json");
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}


	/**
	 * Fills the fields onPrepareDialog shows. Artist, album and year are cleared, so those rows
	 * are hidden; the description comes from the item. Metadata counts as present when it is
	 * non-null and not the object StreamMetadata.empty() returns, compared by reference.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		String shoutcastText;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song"; an empty song title leaves just "Station".
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
				: audioItem.title;
			// A nonzero status is reported as online. Each listener and bitrate figure goes
			// on its own line.
			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else
		{
			// Without metadata the shoutcast text is empty, which hides that row.
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}


	/**
	 * Called from fetch callbacks, possibly off the UI thread, so all dialog work is posted to
	 * mainHandler. The loader and item are cleared first so a recreate after this point does not
	 * restart the fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
	{
		// Reset variables
		trackInfoLoader = null;
		trackInfoItem = null;

		// Update the UI on the UI thread
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the getting track info dialog
					Audio42112.this.removeDialog(gettingTrackInfoDialog);

					// Show the dialog with track info
					applyTrackInfo(audioItem, streamMetadata);
					// Each new result starts at the top; the progress dialog was removed just
					// before so the two dialogs are not up together.
					Audio42112.this.trackInfoScrollY = 0;
					Audio42112.this.showingTrackInfo = true;
					Audio42112.this.showDialog(trackInfoDialog);
				}
			});
		}
	}


	// Helpers for Audio42112_TrackInfoCallback and Audio42112_TrackInfoRunnable, mirroring showTrackInfo()

	// The end-of-fetch reset
	static void resetTrackInfo(Audio42112 activity)
	{
		// Same clearing as the start of showTrackInfo, for callers that report through these
		// static helpers.
		activity.trackInfoLoader = null;
		activity.trackInfoItem = null;
	}


	// A new result starts the info dialog scrolled to the top
	static void prepareTrackInfo(Audio42112 activity)
	{
		activity.trackInfoScrollY = 0;
	}


	// Sets the texts of the track info dialog once built; onPrepareDialog() sets the rows' visibility
	static void updateTrackInfoViews(Audio42112 activity)
	{
		// Does nothing until onCreateDialog has inflated the view; once it exists, onPrepareDialog
		// also sets the texts each time it is shown.
		View view = activity.trackInfoView;
		if (view == null)
			return;
		// The two arrays pair up by position, so an id and its text must stay at the same index.
		int[] textIds = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text};
		String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
			activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
		for (int i = 0; i < textIds.length; i++)
		{
			TextView textView = (TextView) view.findViewById(textIds[i]);
			if (textView != null)
				textView.setText(texts[i]);
		}
	}


	/**
	 * SEQUENTIAL and any other mode reset the icon and tint it with accentColor; SHUFFLE keeps the
	 * current icon and tints it with playColor, so the indicator shows shuffle as active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			Drawable drawable;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Applies a shuffle mode to both playlists, the indicator and the saved preference. Turning
	 * shuffle on reorders currentPlaylist here; turning it off sets only the mode field, with no
	 * shuffle call.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Update our playlist
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		// Update the service
		Playlist servicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A second shuffle is skipped when the service's playlist has the same tracks as
				// currentPlaylist, which was shuffled just above; with no currentPlaylist the
				// service playlist is shuffled by itself.
				boolean doShuffle = currentPlaylist != null ?
					!servicePlaylist.hasSameTracks(currentPlaylist) :
					true;

				if (doShuffle)
					servicePlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in settings
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value on the
				// next call, which onClick's toggle reads.
				editor.commit();
			}
		}

		// Show the confirmation message if we have one
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * OFF and any other mode show the plain repeat icon with accentColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted with playColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			Drawable drawable;
			switch (repeatMode)
			{
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * The service gets the mode through setRepeatMode and the local playlist through its field,
	 * then the indicator, preference and optional toast follow. A null or empty toastMessage shows
	 * nothing, as the options menu passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;

		// Update the repeat mode indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in settings
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show the confirmation message if we have one
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * One listener serves both buttons and tells them apart by which; a dismissal by back press
	 * reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing our own playlist; playing another playlist leaves Play
		// visible. When both buttons exist, exactly one of them is visible afterwards.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Static and given the activity because CacheSyncTask calls it from its worker thread. Returns
	 * false when the cache service is not bound or the name is null or empty.
	 */
	private static boolean fileExists(Audio42112 activity, String fileName)
	{
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(activity.audioCacheService.getCachePath(fileName)).exists();
	}


	// Returns true if the given page differs from the last one fetched
	private boolean isNewHtml(String url)
	{
		// A null URL never counts as new, so such a live stream goes straight to empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * Reached on API 23 and up when Settings.System.canWrite is false: OK opens the system write
	 * settings screen for this package and onActivityResult resumes the request; Cancel or back
	 * clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				boolean taken = false;
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						taken = true;
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds"));
						// The return after this call skips the reset below, so the pending values
						// survive until onActivityResult.
						startActivityForResult(intent, writeSettingsRequestCode);

						// The set sound flow resumes in onActivityResult(...)
						return;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
				if (!taken)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			cancelListener);
	}


	/**
	 * Hands a newly loaded playlist to the player without losing its place. When the service's
	 * playlist does not match currentPlaylist but is the same playlist, the track it is on is
	 * found in the new one; a different playlist in the service makes this return without handing
	 * anything over.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.matches(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					// Example: the service is at index 3 and its item 3 is still its current item,
					// so index 3 carries over; otherwise the current item is looked up in the new
					// playlist, first as an item and then by URL, and an index the new playlist
					// rejects leaves its index as it was.
					int index = servicePlaylist.getCurrentIndex();

					// Check if the service's current item is still at that index
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Try to find the item, then its URI
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUrl(item.url);
						}
						else
							index = -1;
					}

					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				// Save the player state locally
				playlist.playerState = audioService.getPlaybackState();
			}

			// Reached when the service exists and has no playlist, a matching one or the same
			// playlist; the local copy of playerState was taken just before.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}


	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created lazily with empty text and reused by every later message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Derives playColor and accentColor and tints the controls. -1 means no toolbar swatch:
	 * playColor comes from the toolbar theme's text colour, or stays as it was if the theme
	 * attribute is missing. accentColor starts as playColor and becomes the theme's secondary text
	 * colour when a theme exists. Transport controls, title and times get playColor, the two
	 * indicators accentColor until updateShuffleIndicator and updateRepeatIndicator tint them
	 * again.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// Get the play icon color
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				playColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
			}
		}
		else
		{
			playColor = swatchColor;
		}

		// Get the icon accent color
		accentColor = playColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), playColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(playColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(playColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(playColor);
	}


	/**
	 * Checks, in order, external storage, the playlist, the item, live stream and ringtone
	 * support, and shows the first failure as a long toast. On success SetRingtoneService does the
	 * work and reports through broadcasts the receiver registered in onStart listens for.
	 */
	private void setAsSoundFile(int index, int soundType)
	{
		String errorMessage = null;
		if (isExternalStorageMounted())
		{
			if (currentPlaylist != null)
			{
				// Get the selected item
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(index))
					item = currentPlaylist.getItem(index);

				if (item != null)
				{
					// Live streams can't be used
					if (item.type.isLiveStream())
						errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					else
					if (!isRingtoneSupported() && soundType == RingtoneManager.TYPE_RINGTONE)
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					else
					{
						// Start the set ringtone service
						Intent request = new Intent(this, SetRingtoneService.class);
						// The item, the playlist's folder and the sound type travel to the service
						// as extras.
						request.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
						request.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						request.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(request);
					}
				}
				else
					errorMessage = getString(R.string.error_could_not_get_selected_item);
			}
			else
				errorMessage = getString(R.string.error_no_playlist);
		}
		else
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

		// If we had an error, show it
		if (errorMessage != null)
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}


	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}


	/**
	 * Starts a track of currentPlaylist. The index is set on the playlist first, then the service
	 * gets the playlist and a play intent; without an adapter row for the index or without the
	 * service only the index changes.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setStopAfterCurrent(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updatePlayerUi treat the title as unknown and take the
			// service's now playing text.
			titleView = null;
			// When not yet bound, the play intent doubles as the bind intent and the connection
			// callback refreshes the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}


	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}


	/**
	 * Maps the three RingtoneManager types to their names; any other type throws, and
	 * setAsSoundFile passes only those three.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		return getString(resId);
	}


	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
		// latest title.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}


	/**
	 * Asks the playlist manager to build the playlist from the track arrays and save it. The
	 * template playlist goes through the manager's static setter before the service starts. The
	 * reply is PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING; both stop the
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent =
			new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio42112_PlaylistManager.class);

		// Describe the playlist so the manager knows where to save it
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio42112/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the playlist id, as in onCreate's direct build, so both routes give
		// playlists with the same path and id.
		builder.id = getClass().getName();
		Audio42112_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio42112_track_files);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio42112_track_titles);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio42112_track_descriptions);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio42112_track_types);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42112_playlist.json");
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expander service
		startService(intent);

		// Start the refresh animation
		startRefreshAnimation();
	}


	/**
	 * Connects or updates the adapter with currentPlaylist, scrolls back to the saved position,
	 * then handles pending auto-play. Auto-play starts only when the player is stopped or is
	 * paused on another playlist, so a track already running is not interrupted.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// Connect the recycler view to the adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio42112));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		// Restore the list position
		restoreListPosition();

		// Start a pending auto-play
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean currentPlaylistIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused and not ours, since && binds tighter than ||.
				if (audioService.isStopped() ||
					audioService.isPaused() && !currentPlaylistIsPlaying)
				{
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not it played, so it is tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				boolean currentPlaylistIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !currentPlaylistIsPlaying)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}


	private SharedPreferences getPrefs()
	{
		// Holds only the two mode preferences; the list position uses getPreferences, a separate
		// file.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode returns null only if getPrefs does and otherwise defaults to OFF, so
		// the playlist and service fallbacks apply only in that case.
		Playlist.RepeatMode repeat = getSavedRepeatMode();
		if (repeat == null)
		{
			if (currentPlaylist != null)
				repeat = currentPlaylist.repeatMode;
			else
			if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}


	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffle = getSavedShuffleMode();
		if (shuffle == null)
		{
			if (currentPlaylist != null)
				shuffle = currentPlaylist.shuffleMode;
			else
			if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}


	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getPrefs();
		// valueOf needs the stored text to be a RepeatMode constant name, which is what
		// setRepeatMode writes.
		return settings != null
			? Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
			: null;
	}


	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getPrefs();
		return settings != null
			? Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}


	private void restoreListPosition()
	{
		// getPreferences is private to this activity class; index 0 is used when nothing was
		// saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}


	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is completely visible, becomes 0 so
			// restoreListPosition gets a usable index.
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Playlist state
					if (currentPlaylist != null)
					{
						// The player state and current index go into the same commit as the list
						// index.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}


	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service's playlist is ours, whatever the playback state; callers use it to
		// ignore another playlist's broadcasts and state.
		return audioService != null &&
			currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}


	private boolean canWriteSettings()
	{
		// Before API 23 the write settings permission needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	private boolean isRingtoneSupported()
	{
		// Devices without telephony can't use ringtones
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as supported; only a phone type of NONE rules
		// ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}


	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	private void startRefreshAnimation()
	{
		// Until onCreateOptionsMenu has stored refreshItem, the request is kept in
		// refreshAnimating and replayed there.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}


	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}


	/**
	 * Sets the whole control panel from the service. For our playlist the bar is enabled, and once
	 * prepared it gets the duration as maximum, the position, both times and, if needed, the
	 * title, and the one-second progress loop is posted. Otherwise the panel shows the idle state
	 * and every row is redrawn to clear its play status.
	 */
	private void updatePlayerUi()
	{
		// Looked up each time because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view or text is known or the text is the
					// no_track placeholder, so an error message set by the receiver stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					String time;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						time = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Seek when the user moves the seek bar
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
						{
							// fromUser filters out progress set by the loop and receivers, so only
							// a drag seeks. Seeking needs our playlist in the service; the label
							// follows the drag either way.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progressValue);

								setCurrentTime(TimeFormat.format(progressValue));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// We're not playing anything
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Clear the play status on all items
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Stores currentPlaylist in the manager's static slot and asks it to write the file; the reply
	 * is PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile()
	{
		Intent intent =
			new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.action.SAVE",
				null,
				this,
				Audio42112_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42112_playlist.json");

		// The manager saves its current playlist
		Audio42112_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}


	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes are dropped before playTrack can set them on the playlist.
		if (index < 0)
			return;

		playTrack(index);
		Analytics.logEvent(AudioAnalyticsActivityType, PlayAction, "Audio42112");
	}


	/**
	 * Builds the row's context menu. Each entry's item id is the track index and its group id the
	 * action, both read back in onContextItemSelected. An index the playlist rejects gives an
	 * empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index))
		{
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; otherwise the header falls back
				// to a generic title.
				menu.add(trackInfoMenuId, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs both the flag and telephony, the same telephony check
			// setAsSoundFile makes.
			if (ringtoneEnabled && isRingtoneSupported())
				menu.add(ringtoneMenuId, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(notificationSoundMenuId, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(alarmSoundMenuId, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(shareMenuId, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio42112_activity_title); }


	@Override
	protected String getActivityTypeForAnalytics() { return AudioAnalyticsActivityType; }


	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() { return false; }


	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() { return true; }


	/**
	 * Resumes a set sound request after the user returns from the write settings screen. With the
	 * permission granted and a request pending, setSoundWithPermission continues with the storage
	 * permission; otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Resume the set sound flow if WRITE_SETTINGS was granted
		if (requestCode == writeSettingsRequestCode)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Handles the control panel. Play hands currentPlaylist to the service and plays its current
	 * index, or 0 without a playlist; pause and stop send intents; prev and next either go through
	 * the service or only move the list's cursor; the indicators change modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int controlId = v.getId();

			if (controlId == R.id.play)
			{
				if (audioService != null)
				{
					// Set the playlist and start playing the current track
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;	// no adjustment to track index
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.logEvent(AudioAnalyticsActivityType, PlayAction, "Audio42112");
				}
			}
			else
			if (controlId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if (controlId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if (controlId == R.id.prev)
			{
				// When the service plays another playlist, prev only moves currentPlaylist's
				// cursor and redraws the rows; nothing plays.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				if (currentPlaylist != null)
				{
					currentPlaylist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if (controlId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				if (currentPlaylist != null)
				{
					currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if (controlId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// indicator's look.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else
			if (controlId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	/**
	 * Runs a context menu action for the track whose index is the item id; -1 means the entry
	 * carries no track and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Storing the item and showing the progress dialog is all that happens here;
		// onPrepareDialog starts the fetch for trackInfoItem.
		if (groupId == trackInfoMenuId)
		{
			// Get the track info
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(gettingTrackInfoDialog);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId)
		{
		case ringtoneMenuId:
			if (ringtoneEnabled)
			{
				// Write settings is checked first, and setSoundWithPermission then checks storage
				// permission, so one request may pass through two dialogs.
				if (canWriteSettings())
					setSoundWithPermission(ringtoneMenuId, itemId);
				else
					requestWriteSettingsPermission(ringtoneMenuId, itemId);
			}
			break;
		case notificationSoundMenuId:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(notificationSoundMenuId, itemId);
				else
					requestWriteSettingsPermission(notificationSoundMenuId, itemId);
			}
			break;
		case alarmSoundMenuId:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(alarmSoundMenuId, itemId);
				else
					requestWriteSettingsPermission(alarmSoundMenuId, itemId);
			}
			break;
		case shareMenuId:
			if (shareEnabled)
			{
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						// buildTrackLabel wraps its text in listening_to; the app name version is
						// used when the label is empty.
						String label = buildTrackLabel(audioItem);

						// If no title, build default title
						if (label.length() == 0)
							label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, label);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
			break;
		// Downloads a cacheable, non-live item and plays it when done. The play request is wrapped
		// in a PendingIntent handed to the cache service; it carries the track index, playlist id,
		// manager prefix, title and a second PendingIntent that loads the playlist file.
		case cacheAndPlayTrackMenuId:
			// Download the track and play it when done
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					// Distinct request codes keep this PendingIntent and the load one apart from
					// earlier ones with the same action, since extras do not make PendingIntents
					// distinct.
					int playRequestCode = IdGenerator.nextId();
					Playlist targetPlaylist = currentPlaylist;
					String title = audioItem.title;
					Intent playIntent = new Intent(
						"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
					if (targetPlaylist != null)
						playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_ID", targetPlaylist.id);
					playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
						Audio42112_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TITLE", title);

					// The player loads the playlist through this intent before playing
					Intent loadIntent = Audio42112_PlaylistManager.createLoadIntent(this, "Audio42112_playlist.json");
					playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent playIntentSender = PendingIntent.getService(this, playRequestCode, playIntent, 0);

					if (playIntentSender != null)
					{
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY starts the service with the same PendingIntent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.url, false, true, playIntentSender);
						else
						{
							Intent downloadIntent = new Intent(
								"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT", playIntentSender);
							startService(downloadIntent);
						}

						Analytics.logEvent(AudioAnalyticsActivityType, PlayAction, "Audio42112");
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case cacheTrackMenuId:
			// Download this file
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					// Same split as above without autoplay: unbound gets a DOWNLOAD intent, bound
					// gets enqueueDownload.
					if (audioCacheService == null)
					{
						Intent downloadIntent = new Intent(
							"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else
						audioCacheService.enqueueDownload(audioItem.url);
				}
			}
			break;
		case cancelDownloadMenuId:
			// Cancelling needs the bound service; without it nothing happens.
			if (currentPlaylist != null && audioCacheService != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.url);
			}
			break;
		case playTrackMenuId:
		case playSelectedTrackMenuId:
			playTrack(itemId);
			Analytics.logEvent(AudioAnalyticsActivityType, PlayAction, "Audio42112");
			break;
		// Pause and stop act only when the index is the current track of our playlist in the
		// service; other rows are ignored.
		case pauseTrackMenuId:
			// Only act on the active track of our playlist
			if (audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
			{
				audioService.startPosition = 0;	// no adjustment to track index
				audioService.setStopAfterCurrent(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case stopTrackMenuId:
			// Only act on the active track of our playlist
			if (audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
			{
				audioService.startPosition = 0;	// no adjustment to track index
				audioService.setStopAfterCurrent(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case resetTrackMenuId:
			// Rewind the track and clear its cached progress
			if (audioService != null && currentPlaylist != null)
			{
				// The current track of our playlist is rewound and its saved progress cleared;
				// another track only has its progress cleared, which needs the cache service. Rows
				// are redrawn only when something changed.
				boolean changed = false;
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;	// no adjustment to track index
					audioService.setStopAfterCurrent(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}
				else
				if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case deleteCachedFileMenuId:
			// Cancel or delete the cached file
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null)
				{
					// An unbound cache gets a DELETE intent, a bound one deleteCache.
					if (audioCacheService == null)
					{
						Intent deleteIntent = new Intent(
							"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
					else
						audioCacheService.deleteCache(audioItem.url);
				}
			}
			break;
		// Unknown groups go to the superclass; every handled group returns true below.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * Sets up the screen in this order: control panel, button listeners, list, saved state,
	 * intent, playlist, volume stream, ad and colours. The playlist is built here only when the
	 * arrays need no expansion and the manager is idle; otherwise a load starts or a running
	 * manager's broadcast delivers it.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio42112_activity_title);

		// Inflate the music control panel
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated panel's own id from its layout; a failed inflate hides the
			// stub.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Connect click listeners for the control buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Connect the layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// Restore the track info state
		boolean trackInfoPending;
		if (bundle != null)
		{
			// trackInfoPending is true when the info dialog was up or a fetch was still running,
			// and it makes the load below use 0 instead of the one-day age.
			trackInfoPending = bundle.getBoolean(ShowingTrackInfo);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString(LastBad7Html);
			trackInfoItem = bundle.getParcelable(GettingTrackInfo);
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = bundle.getString(TrackInfoTitle);
			trackInfoAlbum = bundle.getString(TrackInfoAlbum);
			trackInfoArtist = bundle.getString(TrackInfoArtist);
			trackInfoYear = bundle.getString(TrackInfoYear);
			trackInfoShoutcast = bundle.getString(TrackInfoShoutcast);
			trackInfoDescription = bundle.getString(TrackInfoDescription);
			trackInfoScrollY = bundle.getInt(TrackInfoScrollY, 0);
			statusText = bundle.getString(StatusText);
			if (statusText != null)
				setTrackTitle(statusText);
			// Restoring these lets onCreateOptionsMenu rebuild the refresh action and its
			// animation as they were.
			refreshAnimating = bundle.getBoolean(StartProgressWhenActionReady);
			needRefresh = bundle.getBoolean(NeedRefreshAction);
			playlistExpandable = bundle.getBoolean(PlaylistIsExpandable);
		}
		else
			trackInfoPending = false;

		// Read the pending play state
		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// If the playlist manager isn't busy, load or build the playlist
		if (!Audio42112_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio42112_track_types, R.array.Audio42112_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists come from the manager, so the refresh action is shown and a
				// load starts; the reply arrives through PlaylistManagerReceiver.
				needRefresh = true;

				// Limit the age of the saved playlist unless track info is being shown
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Nothing to expand, build the playlist now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same path and id as expandPlaylist uses, so both routes describe the same
				// playlist.
				builder.path = "Audio42112/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Audio42112_track_files,
					R.array.Audio42112_track_titles,
					R.array.Audio42112_track_descriptions,
					R.array.Audio42112_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				currentPlaylist = tracksBuilder.build();

				// audioService is still null during onCreate, so refreshList only builds the
				// adapter here and auto-play waits for the connection.
				refreshList();
			}
		}
		else
		{
			// With a bundle these flags were restored above; without one they are computed from
			// the arrays while the manager keeps working.
			if (bundle == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio42112_track_types, R.array.Audio42112_track_files);
			}
			// Only a running expansion restarts the animation; a running load does not.
			if (Audio42112_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}


	/**
	 * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
	 * onPrepareDialog fills each time it is shown; the progress dialog is indeterminate and
	 * cancelling it stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case trackInfoDialog:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// Both closing paths clear the flag so onSaveInstanceState does not
							// mark the dialog for reopening.
							Audio42112.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							Audio42112.this.showingTrackInfo = false;
						}
					})
					.create();
				break;

			case gettingTrackInfoDialog:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// removeDialog makes the next showDialog build a fresh progress dialog;
						// with no loader running, cancelling just closes it.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							Audio42112.this.removeDialog(gettingTrackInfoDialog);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * Inflates the options menu; the share action is pinned to the bar or removed, and the refresh
	 * item is kept only when needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Enable the share button if allowed
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Replays an animation request made before the menu existed.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy()
	{
		// Cancels a running fetch and drops the service reference before the activity goes.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Handles the options menu. Repeat items are handled only with a playlist; shuffle items set
	 * the mode but report false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The position is saved before the playlist is rebuilt so refreshList can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent(AudioAnalyticsActivityType, "Refresh", "Audio42112");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String shareText = "";
				// With a prepared player the text comes from the service, whichever playlist it
				// plays; otherwise from currentPlaylist's current item. Example: now playing "X"
				// with a shareable URL "u" gives listening_to of "X", then a space and "u".
				if (audioService != null && audioService.isPrepared())
				{
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, itemTitle);

					// Add the URI if needed
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable())
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + audioItem.url;
					}
				}
				else
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(currentPlaylist.getCurrentItem());
				}

				// Create default text if there is nothing selected
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

				// An empty result has already fallen back to listening_to with the app name.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// The superclass is asked only when nothing here handled the item.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
	}


	/**
	 * Runs on each showDialog. For the info dialog it sets the title, then shows each row with its
	 * heading and line only when its text is non-empty. For the progress dialog it picks a fetch
	 * for trackInfoItem: a live stream's status page, an asset file descriptor, or a cache fetch
	 * by URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == trackInfoDialog)
		{
			// When the flag is clear the dialog is shown with whatever the views held before.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five rows follows this pattern: visible with its text when set,
				// heading, line and text all gone when empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout; only the description branch
							// restores the scroll offset.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Audio42112.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else
		if (id == gettingTrackInfoDialog)
		{
			final AudioItem pendingItem = this.trackInfoItem;
			if (pendingItem != null)
			{
				// Live streams skip file metadata: a new status page URL starts an HtmlFetchTask,
				// a repeated one opens the dialog at once with empty metadata.
				if (pendingItem.type.isLiveStream())
				{
					// Read the stream's status page if it changed
					if (isNewHtml(pendingItem.url))
					{
						// The task is stored in trackInfoLoader before execute so a cancel during
						// the fetch can reach it.
						HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio42112_MetadataListener(this, pendingItem));
						trackInfoLoader = htmlTask;
						htmlTask.execute(pendingItem.url);
						return;
					}
					showTrackInfo(pendingItem, StreamMetadata.empty());
					return;
				}

				if (pendingItem.isAsset())
				{
					AssetFetchTask assetTask = new AssetFetchTask(new Audio42112_TrackInfoCallback(this, pendingItem));
					trackInfoLoader = assetTask;
					try
					{
						// Assets are addressed relative to the playlist's folder. Example: folder
						// "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder opens
						// "a.mp3".
						String fileName = pendingItem.url;
						String folder = currentPlaylist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					}
					catch (IOException e)
					{
						// On a failed open the fetch state is cleared and the dialog opens with
						// empty metadata, posted like other results.
						e.printStackTrace();
						trackInfoLoader = null;
						this.trackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(pendingItem, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read by URL through the cache
				// fetch.
				CacheFetchTask urlTask = new CacheFetchTask(new Audio42112_TrackInfoCallback(this, pendingItem));
				trackInfoLoader = urlTask;
				urlTask.execute(pendingItem.url);
				return;
			}
			// With no item to fetch, the progress dialog is removed and a toast says so. The removal
			// is posted so it happens after this prepare call returns.
			if (mainHandler != null)
			{
				mainHandler.post(new Audio42112_TrackInfoErrorRunnable(this));
			}
		}
	}


	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;

		// Shuffle mode
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unmatched mode check the off entry.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Completes a storage permission request made by setSoundWithPermission. The request code
	 * picks the sound type and pendingTrackIndex the track; a denial or an empty result sets
	 * nothing, and the pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case ringtoneMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSoundFile(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case notificationSoundMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSoundFile(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case alarmSoundMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSoundFile(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: EXPANDED triggers a new expansion,
		// SAVED reloads the file, and any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio42112_PlaylistManager.readStatus(this);
			// An EXPANDED status triggers a new expansion. A SAVED status reloads the file,
			// accepting a copy up to one day old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves the track info state, refresh flags and title. trackInfoItem goes in only while a
	 * fetch runs, and the scroll offset is written only while the dialog is shown, otherwise
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null)
			bundle.putParcelable(GettingTrackInfo, trackInfoItem);
		bundle.putString(LastBad7Html, lastBadHtml);
		bundle.putBoolean(ShowingTrackInfo, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		bundle.putString(TrackInfoTitle, trackInfoTitle);
		bundle.putString(TrackInfoAlbum, trackInfoAlbum);
		bundle.putString(TrackInfoArtist, trackInfoArtist);
		bundle.putString(TrackInfoYear, trackInfoYear);
		bundle.putString(TrackInfoShoutcast, trackInfoShoutcast);
		bundle.putString(TrackInfoDescription, trackInfoDescription);
		bundle.putBoolean(StartProgressWhenActionReady, refreshAnimating);
		bundle.putBoolean(NeedRefreshAction, needRefresh);
		bundle.putBoolean(PlaylistIsExpandable, playlistExpandable);
		bundle.putString(StatusText, statusText);
	}


	/**
	 * Binds the player and cache services and registers the four local receivers. Each receiver is
	 * registered only when its field is null, and onStop clears them, so repeated starts do not
	 * register twice. updatePlayerUi shows the idle panel until the connection callback refreshes
	 * it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent =
				new Intent(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START", null,
					this, AudioService.class);
			// Player type 0 matches the value sent with play intents from onClick and the
			// cache-and-play menu.
			intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Listen for player broadcasts
		if (audioReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Listen for set ringtone broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listen for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Listen for cache broadcasts
		if (cacheReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlayerUi();
	}


	/**
	 * Reverses onStart and saves state. An expandable playlist is saved unless the manager is
	 * already saving or expanding; the sync task is cancelled; both services are unbound;
	 * receivers are unregistered; cached views are dropped and the refresh animation stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist for next time
		if (playlistExpandable && !Audio42112_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		// Cancel the sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested)
		{
			// A bind still waiting for its connection is undone too.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		// Reset so the next onStart binds the cache service again.
		cacheBound = false;

		// The connection starts the blink again for a paused track
		stopBlinking();
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setTrackTitle and updatePlayerUi look the views up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * -1 as original colour leaves the panel background as it was; the usable colour goes to
	 * applyToolbarColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int originalColor, int usableColor)
	{
		// Use the original color as the music controls background
		if (originalColor != -1)
		{
			toolbarColor = originalColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(usableColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Turns the playlist manager's broadcasts into state changes on this screen. A loaded or
	 * expanded playlist replaces currentPlaylist, keeps the user's saved modes, goes to the player
	 * through syncServicePlaylist and is shown; a missing file starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Give the service the playlist if it has none or the same one
				boolean updatePlayer = true;
				// Decided before currentPlaylist is replaced, so it compares the service's
				// playlist with the previous one; a different playlist in the service is left
				// alone.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					updatePlayer = false;
				}

				// Get the user choices
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the replacement so the saved modes, not the file's, end up on the
				// new playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist playlist = Audio42112_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;

					// Restore user settings
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshList();
					refreshModeIndicators();
					// The loaded playlist is saved again after its modes are set.
					savePlaylistToFile();

					if (updatePlayer)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;	// no adjustment to track index
					}

					// Redraws the controls; a paused track of this playlist blinks as in the
					// connection callback.
					updatePlayerUi();

					// Blink the elapsed time if our playlist is paused
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the track resources into a playlist file
				expandPlaylist();
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except no save here, since expandPlaylist asked the
				// manager to save after expanding, and the refresh animation ends.
				boolean updatePlayer = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					updatePlayer = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio42112_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshList();
					refreshModeIndicators();

					if (updatePlayer)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;	// no adjustment to track index
					}
				}

				stopRefreshAnimation();
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio42112.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error stops the animation; other statuses are ignored.
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * A cache change or a loaded cache brings the rows in line with it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show the cache states, so the change itself redraws them; the sync redraws
			// only for the records it mends.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			// Cancelling first keeps a single sync running, on the latest cache state.
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio42112.this;
			cacheSyncTask.execute();
		}
	}


	/**
	 * Follows the player's broadcasts for our playlist only. State changes drive the buttons,
	 * blink and title, position updates move the bar, text changes set the title and errors
	 * replace it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATE");
				// The STATE extra must name a PlaybackState constant for valueOf.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows Pause early and resets the position so the panel reacts
					// before playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared to an empty string unless it already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A pause keeps the position and blinks it, as the connection callback does on
					// reconnect.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Refresh all visible items to update their play and pause buttons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a non-empty text is replaced by an
				// empty one unless the title already shows no_track, matching the Stopped case
				// above.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Show the error message as the current title
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	// Brings the cache states of the playlist items in line with the player and the files
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the receiver before execute; every field the task reads goes through it from the
		 * worker thread.
		 */
		Audio42112 activity;

		/**
		 * Reconciles each item's cache record with the files and the player, returning true when
		 * any record changed. With the player bound it also retries queued downloads, stops stale
		 * playing or streaming states and mirrors the player's state on the current track; without
		 * it only the downloaded flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null)
			{
				// Read once per run, so a connectivity change during the loop shows only in the
				// next run.
				boolean dataConnected = NetworkUtils.isAvailable();
				boolean cacheStreamingMusic = NetworkUtils.isCacheStreamingEnabled();

				if (activity.audioService != null)
				{
					boolean playlistIsActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When our playlist is not active, currentItem is AudioItem.empty(), and
					// currentTrack is only acted on together with playlistIsActive.
					AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					// isCancelled is checked for each item so a newer broadcast can stop this run
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean currentTrack = item.isSameItem(currentItem);

							if (activity.audioCacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// The downloaded flag stays only when a connection is reported
									// and the cached file exists; otherwise it is cleared.
									if (!(dataConnected && fileExists(activity, cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(url, false);
										result = true;
									}
								}
								else
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A DOWNLOADED status without the flag becomes a flagged
									// download when the file is there, or is reset to NONE.
									if (dataConnected && fileExists(activity, cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(url, true);
									else
										activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
									result = true;
								}

								// Taken from the cacheItem fetched before the changes above, so
								// this is the status the item had at the start of its pass.
								CacheItem.CacheStatus itemStatus = cacheItem.status;
								if (cacheStreamingMusic && itemStatus == CacheItem.CacheStatus.QUEUED)
								{
									// Retry queued downloads
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(item.url);
								}
								else
								if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING)
									&& (!playlistIsActive || !currentTrack))
								{
									// A playing or streaming state left on a track that is not the
									// player's current one becomes STOPPED.
									activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// Example: the player streams the current track, so its record becomes
							// STREAMING; a pause gives PAUSED; a stopped player leaves the record
							// as it is.
							if (playlistIsActive && currentTrack)
							{
								// Mirror the player state on the current track
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheStatus.STREAMING;
									else
										newStatus = CacheItem.CacheStatus.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setItemState(url, newStatus);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without the player only the file checks run, and result turns true only for
					// records that needed a change.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (dataConnected && fileExists(activity, cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemDownloaded(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (dataConnected && fileExists(activity, cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(url, true);
									else
										activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only for a run that finished uncancelled and changed something.
			Boolean mustUpdate = (Boolean)result;
			if (!isCancelled() && mustUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
