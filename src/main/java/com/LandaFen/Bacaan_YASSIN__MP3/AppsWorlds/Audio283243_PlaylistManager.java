/*
 * An IntentService that handles playlist work one queued intent at a time on its worker thread.
 * LOAD reads a stored playlist file, EXPAND adds tracks from resource string arrays to the current
 * playlist, and SAVE writes the current playlist to a file. Results are handed over through the
 * static currentPlaylist and through local broadcasts that carry filename, playlist id or status
 * extras. Each step records a PlaylistStatus in shared preferences through setStatus, so the
 * static is…/readStatus helpers can report progress without a service instance. A CANCEL action is
 * handled in onStartCommand, and onHandleIntent checks the resulting flags before it chooses a
 * result or an error broadcast.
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

public class Audio283243_PlaylistManager extends IntentService {
	/**
	 * Preference key for the status name; persistStatus writes it and readStatus reads it from the
	 * same preference file.
	 */
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Set only by CANCEL in onStartCommand, which runs on the main thread, and read on the worker
	 * thread, hence volatile. Nothing shown resets it, so every later LOAD or EXPAND on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each EXPAND. The last one is kept so that CANCEL, onDestroy and a later LOAD can
	 * check or cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load and save. The same field holds both kinds of store, which is why
	 * onDestroy checks for SAVING before it cancels.
	 */
	private volatile Playlist.PlaylistStore loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio283243_PlaylistManager() {
		super("Audio283243_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, because loadPlaylist compares ages only when
	 * maxAgeMilliSecs is above zero.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.LOAD", null, context, Audio283243_PlaylistManager.class);

		loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", playlistFilename);
		loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		// Always reload!

		return loadIntent;
	}
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. If the store is
	 * cancelled or has failed after load, the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistStore();

		if(this.loader != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading does not count toward
				// the file's age.
				long timeNow = System.currentTimeMillis();

				this.loader.load(this, playlistFilename);

				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long fileAge = timeNow - this.loader.timestamp;

					// Example: with maxAge = DAY_IN_MILLIS (86,400,000) and a timestamp 90,000,000
					// ms before timeNow, fileAge exceeds the limit, so the status is STALE and
					// null is returned. A negative age, meaning a timestamp in the future, is also
					// stale.
					if (maxAgeMilliSecs > 0L && (fileAge < 0L || fileAge > maxAgeMilliSecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException fileNotFound)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioException)
			{
				ioException.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager", Context.MODE_PRIVATE);

		if(settings != null && settings.contains(PREFERENCES_STATUS))
		{
			result = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }

	    return result;
	}
	
	
	  /**
	   * Prefix shared by the action and broadcast strings in this class. The extra keys use a
	   * different prefix that lacks the Audio283243 segment.
	   */
	  public static String getActionPrefix()
	  {
	    return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.";
	  }

	  /**
	   * This is static so the playlist outlives this service instance and can be read through
	   * getCurrentPlaylist.
	   */
	  private static Playlist currentPlaylist = null;

	  /**
	   * Lets other code set the playlist that EXPAND and SAVE work on, with no LOAD needed.
	   */
	  static void setCurrentPlaylist(Playlist playlist)
	  {
	    currentPlaylist = playlist;
	  }
	  
	  
	  /**
	   * A null playlist, or a null or empty filename, skips the store and goes straight to
	   * ERROR_SAVING. An IOException during save ends there too. Only a successful save returns
	   * early, after the PLAYLIST_SAVED broadcast.
	   */
	  private void savePlaylist(Playlist playlist, String filename)
	  {
	    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
	    {
	      setStatus(PlaylistStatus.SAVING);
	      this.loader = new Playlist.PlaylistStore(playlist);
	      if (this.loader == null)
	        return;
	      try
	      {
	        this.loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
	        return ;
	      }
	      catch (IOException ioException)
	      {
	        ioException.printStackTrace();
	      }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	  }
	  
	  
	  /**
	   * Each call also commits to preferences on the calling thread, so status changes do disk
	   * work on the worker thread.
	   */
	  private void setStatus(PlaylistStatus newStatus)
	  {
	    this.status = newStatus;
	    persistStatus(PREFERENCES_STATUS, this.status);
	  }
	  
	  
	  /**
	   * Sent through LocalBroadcastManager, so only receivers in this process get it.
	   */
	  private void broadcastPlaylistSaved(String filename)
	  {
	    Intent savedIntent = new Intent();
	    savedIntent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    savedIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", filename);
	    this.broadcastManager.sendBroadcast(savedIntent);
	  }
	  
	  
	  /**
	   * Uses the same preference file name as readStatus. A null preferences object or editor
	   * silently skips the write.
	   */
	  private void persistStatus(String key, PlaylistStatus value)
	  {
	    SharedPreferences sharedPreferences = getSharedPreferences("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPreferences == null)
	      return;
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (editor == null)
	      return;
	    editor.putString(key, value.name());
	    // commit writes synchronously, so isLoadingOrExpanding and the other checks see the new status as
	    // soon as setStatus returns.
	    editor.commit();
	  }
	  
	  
	  /**
	   * The STATUS extra is taken from the field, so callers set the error status first. FILENAME
	   * and PLAYLIST_ID are added only when non-null, so receivers must allow for either being
	   * absent.
	   */
	  private void broadcastError(String filename, String playlistId)
	  {
	    Intent errorIntent = new Intent();
	    errorIntent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.ERROR");
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS", this.status.name());
	    if (filename != null)
	      errorIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	      errorIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    this.broadcastManager.sendBroadcast(errorIntent);
	  }
	  
	  static Playlist getCurrentPlaylist()
	  {
	    return currentPlaylist;
	  }
	  
	  /**
	   * Like the two helpers below, this reads the persisted status, so it works from any
	   * component that holds a ContextWrapper.
	   */
	  static boolean isExpanding(ContextWrapper contextWrapper)
	  {
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	  }
	  
	  
	  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	  {
	    PlaylistStatus playlistStatus = readStatus(contextWrapper);
	    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	  }
	  
	  
	  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	  {
	    PlaylistStatus playlistStatus = readStatus(contextWrapper);
	    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	  }
	  
	  
	  /**
	   * broadcastManager is set here before any intent is handled, and every broadcast method
	   * depends on it.
	   */
	  @Override
	  public void onCreate()
	  {
	    super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	  
	  
	  @Override
	  public void onDestroy()
	  {
	    // The store is not cancelled while SAVING, so a save in progress is left to finish. A load
	    // that is pending or running is marked CANCELLED, and a pending or running expander is
	    // cancelled.
	    if ((this.status != PlaylistStatus.SAVING) && 
	      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
	      this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
	    if ((this.expander != null) && (
	      (this.expander.isPending()) || (this.expander.isExpanding())))
	      this.expander.cancel();
	    super.onDestroy();
	  }

	  
	  /**
	   * Dispatches on the action. An action that matches none of the three branches, such as
	   * CANCEL passed on by onStartCommand, does nothing.
	   */
	  @Override
	  protected void onHandleIntent(Intent intent)
	  {
	    if (intent != null)
	    {
	      String action = intent.getAction();
	      String loadFilename;
	      boolean loadCancelled;
	      long maxAge;
	      Playlist playlist;
	      Intent resultIntent;
	      Playlist sourcePlaylist;
	      String playlistId;
	      Intent expandedIntent;
	      if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.LOAD".equals(action))
	      {
	        setStatus(PlaylistStatus.LOADING);
	        loadFilename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME");
	        // The default of one day applies only when the extra is missing; createLoadIntent
	        // always passes 0.
	        maxAge = intent.getLongExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        if ((loadFilename == null) || ("".equals(loadFilename)))
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(loadFilename, null);
	          return;
	        }
	        playlist = loadPlaylist(loadFilename, maxAge);

	        // LOAD counts as cancelled if the service flag is set, the store reports cancelled, or
	        // the expander left by an earlier EXPAND reports cancelled. Any of these ends in
	        // CANCELLED_LOADING and an error broadcast.
	        if (!this.cancelled)
	        {
	          loadCancelled = false;

	          if (this.loader != null)
	          {
	            if (this.loader.isCancelled())
	            {
	              loadCancelled = true;
	            }
	          }

	          if (this.expander != null && this.expander.isCancelled())
	          {
	            loadCancelled = true;
	          }

	          if (!loadCancelled)
	          {
	            if (playlist != null)
	            {
	              if (playlist != null)
	              {
	                resultIntent = new Intent();
	                resultIntent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The playlist is stored before the broadcast, so receivers that call
	                // getCurrentPlaylist get this one.
	                currentPlaylist = playlist;
	                resultIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", loadFilename);
	                resultIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                this.broadcastManager.sendBroadcast(resultIntent);
	              }
	              return;
	            }
	            // A null result ends here. The status extra tells receivers why: STALE, NOT_FOUND
	            // or ERROR_LOADING.
	            resultIntent = new Intent();
	            resultIntent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            resultIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS", this.status.name());
	            resultIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", loadFilename);
	            this.broadcastManager.sendBroadcast(resultIntent);
	            return;
	          }
	        }
	        setStatus(PlaylistStatus.CANCELLED_LOADING);
	        broadcastError(loadFilename, null);
	        return;
	      }
	      else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.EXPAND".equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. If that
	        // is null, it falls through to ERROR_EXPANDING.
	        sourcePlaylist = currentPlaylist;
	        playlistId = null;
	        if (sourcePlaylist != null)
	        {
	          playlistId = sourcePlaylist.id;

	          // Each id defaults to 0 when its extra is missing. The four arrays are read below
	          // with getStringArray and passed to addTracks together.
	          int filesResId = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", 0);
	          int titlesResId = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int descriptionsResId = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int trackTypesResId = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String saveFilename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME");
	          boolean saveAfterExpanding = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	          Playlist expandedPlaylist = null;

	          // An empty filename turns off the save. A null filename with the flag set still
	          // reaches savePlaylist, which reports ERROR_SAVING.
	          if ("".equals(saveFilename))
	          {
	            saveAfterExpanding = false;
	          }

	          Resources resources;

	          if (this.cancelled)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, sourcePlaylist.id);
	            return;
	          }
	          else
	          {
	            if (sourcePlaylist != null)
	            {
	              resources = getResources();
	              if (resources != null)
	              {
	                // The new expander takes the source's id and title, and the next lines copy
	                // description, artwork, author and category, so the expanded playlist keeps
	                // the source metadata.
	                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	                if (this.expander != null)
	                {
	                  String[] files = resources.getStringArray(filesResId);
	                  String[] titles = resources.getStringArray(titlesResId);
	                  String[] descriptions = resources.getStringArray(descriptionsResId);
	                  String[] trackTypes = resources.getStringArray(trackTypesResId);
	                  Playlist.PlaylistExpander playlistExpander;

	                  playlistExpander = this.expander;
	                  playlistExpander.description = sourcePlaylist.description;
	                  playlistExpander.artwork = sourcePlaylist.artwork;
	                  playlistExpander.author = sourcePlaylist.author;
	                  playlistExpander.category = sourcePlaylist.category;

	                  expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	                }
	              }
	            }
	          }

	          // Checked after build, so if the expander reports cancelled, the result is
	          // CANCELLED_EXPANDING even when build returned a playlist.
	          if (this.expander != null)
	          {
	            if (this.expander.isCancelled())
	            {
	              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	              broadcastError(null, playlistId);
	              return;
	            }
	          }
	            
	          if (expandedPlaylist != null)
	          {
	            // Order on success is EXPANDED status, AudioService notified, currentPlaylist
	            // replaced, broadcast, then an optional save that moves the status on to SAVING
	            // and then SAVED or ERROR_SAVING.
	            setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(expandedPlaylist);
	            if (expandedPlaylist != null)
	            {
	              expandedIntent = new Intent();
	              expandedIntent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	              currentPlaylist = expandedPlaylist;
	              expandedIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	              this.broadcastManager.sendBroadcast(expandedIntent);
	            }

	            if (saveAfterExpanding) {
	              savePlaylist(expandedPlaylist, saveFilename);
	            }
	          }
	          else
	          {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
	          }
	          return;
	        }

	        // Reached only when currentPlaylist was null. playlistId is still null here, so the
	        // error broadcast carries neither an id nor a filename.
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, playlistId);
	        return;
	      }
	      else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.SAVE".equals(action))
	      {
	        // savePlaylist sets SAVING again and sends ERROR_SAVING when currentPlaylist is null
	        // or the filename is null or empty.
	        setStatus(PlaylistStatus.SAVING);

	        String saveFilename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME");
	        savePlaylist(currentPlaylist, saveFilename);
	        return;
	      }
	    }
	  }

	  /**
	   * Runs on the main thread before the intent is queued, so CANCEL can flag a LOAD or EXPAND
	   * that is running in onHandleIntent. The intent is still passed to super and queued, where
	   * onHandleIntent ignores it.
	   */
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
	    if ((intent != null) && ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.CANCEL".equals(intent.getAction())))
	    {
	      this.cancelled = true;
	      if (this.loader != null)
	        this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
	      if (this.expander != null)
	        this.expander.cancel();
	      stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	  }
}
