/*
 * Runs an Android service that keeps an in-memory map of audio items per named cache file and
 * drives helper services that download files and load and save maps. Requests come as start
 * intents or bound calls; helper results return as local broadcasts to four inner receivers, which
 * update the map and rebroadcast them under this service's actions. Maps are shared through a
 * static registry keyed by file name, and currentFile names the one in use. Each queued download
 * raises activeDownloads and keeps the service in the foreground; at zero, pending changes are
 * saved.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Static so maps outlive a single service instance and other components can look a map up by
     * file name; created on the first registerCache call with a non-empty name, so it stays null
     * until then and getCache returns null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Adds, replaces or removes the map kept under filename; a null or empty name is ignored. A
     * null cache removes the entry instead, since ConcurrentHashMap accepts no null values.
     * Registering the same map under a second name leaves both entries pointing at one object.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null)
            {
                if (cache != null)
                {
                    cacheRegistry.put(filename, cache);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * kept under that name; selectCache treats null as a cue to create and load a new map.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cachemap = null;

        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            cachemap = cacheRegistry.get(filename);
        }

        return cachemap;
    }

    /**
     * Records in the private preferences file that filename was merged or could not be found,
     * under a key made of a fixed prefix plus the name; apply() writes to disk in the background
     * while the in-memory value is visible to isNotFound at once. Nothing in this class clears the
     * flag again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false for names never marked and for
     * null or empty names; scheduleMerge uses it to skip files already merged or missing.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * First constructor argument for every map this service creates; package-private and static so
     * other classes can build maps with the same value.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Name of the map in use; empty means none has been chosen yet, which setCurrentFile treats as
     * the first selection and merges into. It is also sent with each download so results can be
     * matched to this map.
     */
    private String currentFile = "";
    /**
     * Name of the file the loader is running for; null until onCreate sets it to empty, and reset
     * to empty when a matching loader result arrives, so startLoader refuses a second load of the
     * same name meanwhile.
     */
    private String loadingFile;
    /**
     * Name of the file the saver is running for, used the same way by startSaver and matched
     * against saver results so results for other names are ignored.
     */
    private String savingFile;
    /**
     * Name of a file whose load waits for the running save; each saver result starts its load and
     * clears it, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFile = "";

    /**
     * Local broadcast manager used both to receive helper results and to send this service's
     * events, so none of these intents leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Shared builder created lazily by getNotificationBuilder and changed again on each download
     * and progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One receiver per helper service; each is created and registered in onCreate and unregistered
     * and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed to every map this service creates or adopts so map-driven deletions are reported as
     * DELETED or as an ERROR with a formatted message. It must be declared above cache, because
     * field initializers run in textual order and the map built below would otherwise receive
     * null.
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback()
    {
        @Override
        public final void onFileDeleted(String url, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map in use; built at construction, replaced in onCreate if null or the EMPTY map, swapped by
     * selectCache and the merge path, and set to null in onDestroy, which is why most public
     * methods first check it for null. Its status listener is only attached in onCreate, since
     * statusListener is declared further down and is still null here.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Urls with a download in flight; created lazily and set back to null whenever it empties, so
     * null simply means nothing is queued.
     */
    private Set<String> queuedUrls;

    /**
     * Number of downloads this service went into the foreground for; raised by
     * startDownloadForeground, lowered as each one finishes, fails or is cancelled, and clamped at
     * zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock millisecond stamps: the last status change or merge, the start time of the last
     * save that succeeded, and the start time of the save now running.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Hands clients a ServiceBinder wrapping this instance so they can call the public methods
     * below directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel and the map, then subscribes the four receivers; each
     * subscription is guarded by a null check so a repeated call does not register a receiver
     * twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification must name an existing channel; this id is the one the
        // builder in getNotificationBuilder uses. Low importance, hidden on the lock screen, with
        // no badge, lights or vibration, keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // initialize cache if needed
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Attached here rather than at construction because statusListener is initialized after
        // cache; without it, status changes would neither stamp lastChangeTime nor be rebroadcast.
        cache.statusListener = statusListener;

        // subscribe to file downloader results
        if (downloaderReceiver == null)
        {
            // Download lifecycle actions from the FileDownloader service, handled by
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // subscribe to audio cache saving
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile become empty once their receivers are listening, so
                // the equality checks in startSaver and startLoader compare against a non-null
                // name from then on.
                savingFile = "";
            }
        }

        // subscribe to audio cache loading
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // subscribe to audio cache updating
        if (updaterReceiver == null)
        {
            // Results of the updater, which records downloads made for a cache file other than the
            // current one.
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by action; START only starts the service, SET_ITEM is accepted but
     * does nothing, and any other action is ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if(!action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.START"))
        {
            if (action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                // A save or load request without a file name falls back to currentFile; for
                // example, no FILENAME while currentFile is "main" saves "main", and if both are
                // empty startSaver returns without doing anything.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ONLY_IF_CHANGED", false);

                // With ONLY_IF_CHANGED set, the save is requested only when a change was stamped
                // after the start of the last successful save; without it, the save is always
                // requested.
                if (!onlyIfChanged || hasPendingChanges())
                {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }

                startLoader(filename);
            }
            else if (action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.SET_ITEM"))
            {
                // nothing to do
            }
            else if (action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD"))
            {
                // OVERWRITE only decides whether an already downloaded file is skipped; the
                // autoplay flag and optional PendingIntent are passed through to the downloader
                // and sent when a DOWNLOADED or updater SAVED result carries them back.
                final String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.OVERWRITE",
                        false);
                final boolean autoplay = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY",
                        false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT");

                download(from_url, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE"))
            {
                final String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");

                deleteCache(from_url);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Unsubscribes every receiver before the final save, so any result of that save is no longer
     * received here. savingFile is reset to empty first, so the save is not skipped as a duplicate
     * even if a save of the same file was still running.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it changed before quitting
        saveIfChanged();

        // A map handed to the saver stays reachable through the static registry after the field is
        // cleared, so its listeners are detached to keep it from calling back into this destroyed
        // instance.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    /**
     * Each call counts one download and re-posts the foreground notification under the same id
     * that progress updates reuse, so there is one download notification however many run.
     */
    private void startDownloadForeground(Notification notification)
    {
        // count the download and keep the service in foreground
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under currentFile before saving; setCurrentFile calls this just before
     * switching maps so the outgoing map is written and stays reachable by name.
     */
    private void saveCurrent()
    {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Starts a save of the current map only when changes are pending; with no current file
     * startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Both values are wall-clock stamps. For example, a change at 2000 after a save stamped at
     * 1500 gives true; a save started at 2500 makes it false again. lastSaveTime is only set when
     * the saver reports SAVED, to the time that save started.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Skips an empty name, a null map and a file already being saved. Registering the map by name
     * is what lets the saver service reach it, and saveStartTime is taken before the save starts
     * so a change stamped while it runs stays newer than the lastSaveTime set on success.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0 ||
                cache == null || filename.equals(savingFile))
        {
            // nothing to do
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache); // save this reference so subscriber can retrieve it

        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);

        savingFile = filename;
        saveStartTime = System.currentTimeMillis();

        // start service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for filename unless the name is empty or a load of it is already running;
     * loadingFile stays set until a matching loader result clears it. The loader is started as a
     * plain service, unlike the saver.
     */
    final void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if(filename.equals(loadingFile))
        {
            // already loading: nothing to do
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);

        this.loadingFile = filename;

        // start service
        startService(intent);

        // A direct load of the waiting file means the saver receiver no longer needs to start it.
        if(filename.equals(pendingFile))
        {
            // clear pending file
            pendingFile = "";
        }
    }

    /**
     * Saves the current map under filename; startSaver also registers the map under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * If no map is registered under filename, a new one is registered at once and filled by a
     * load from disk. With merge set, the entries of the map in use are copied into the selected
     * one, unless both are the same map.
     */
    private void selectCache(String filename, boolean merge)
    {
        AudioCacheMap newcache = getCache(filename);

        if (newcache == null)
        {
            newcache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // A fresh map gets the status listener here; the delete listener was already given to
            // its constructor.
            newcache.statusListener = statusListener;

            // Registered before the load starts, so a later selectCache for the same name finds
            // this map instead of creating another.
            registerCache(filename, newcache);

            if (merge && cache != null)
            {
                newcache.merge(cache);
            }

            // load from disk
            startLoader(filename);
        }
        else
        {
            // The registry is static, so a registered map may have lost its listeners when an
            // earlier service instance was destroyed; they are attached again.
            newcache.deleteCallback = deleteListener;
            newcache.statusListener = statusListener;

            // When the LOADED handler calls this, the map found is often the one selected earlier,
            // and the identity check stops it merging into itself.
            if (merge && cache != null && newcache != cache)
            {
                newcache.merge(cache);
            }
        }

        // The switch happens after the load is requested; the LOADED result arrives later and is
        // matched against the currentFile set here.
        cache = newcache;
        currentFile = filename;
    }

    /**
     * False for a null url or when nothing is queued, so callers need no null check on queuedUrls.
     */
    final boolean isQueued(String url)
    {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Creates the set on first use; adding a url twice leaves one entry.
     */
    private void markQueued(String url)
    {
        if (queuedUrls == null)
        {
            queuedUrls = new ArraySet<>();
        }

        queuedUrls.add(url);
    }

    /**
     * Returns true when the url is already queued, is already on disk, or a download was started;
     * returns false for a null map, a null or empty url, or when the network is unavailable and
     * the file is not on disk. For example, a url marked downloaded whose file was removed falls
     * through to a new download, while with overwrite set the disk check is skipped altogether.
     */
    public final boolean download(String from_url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isQueued(from_url))
        {
            return true;
        }

        if (cache != null && from_url != null && from_url.length() > 0)
        {
            boolean cached = false;

            if (!overwrite && cache.isDownloaded(from_url))
            {
                // if file is already downloaded and we're not overwriting it
                String absolute_path = cache.getPath(from_url);

                File file = new File(absolute_path);
                // The downloaded flag alone is not enough: the file must still exist, otherwise
                // the url is downloaded again.
                if (file.exists())
                {
                    cache.setStatus(from_url, CacheItem.CacheStatus.READY);

                    // notify that the file is already in cache
                    broadcastAlreadyInCache(from_url, absolute_path);

                    cached = true;
                }
            }

            if (!cached)
            {
                if (NetworkUtils.isAvailable())
                {
                    // Status and path are stored before the intent is built, because TO_PATH is
                    // read back from the map.
                    cache.setStatus(from_url, CacheItem.CacheStatus.QUEUED);

                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs(); // creates downloader folder if not existent

                    String absolute_path = cache.createPath(from_url);
                    cache.setPath(from_url, absolute_path);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", from_url);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH", cache.getPath(from_url));
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", autoplay);
                    // currentFile travels with the download so the receivers can tell whether its
                    // results belong to the map in use or must go through the updater.
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // affects the disk check above.
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.OVERWRITE", false);
                    // we don't want to download files that return 'text/html' as MIME-TYPE
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html"); // do not accept html content
                    intent.putStringArrayListExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);

                    // Only a queued download counts, as only its end is counted down
                    startDownloadForeground(getNotificationBuilder().setContentText("").build());

                    // start service
                    startService(intent);

                    // mark we are downloading this url
                    markQueued(from_url);

                    // cached now means handled: true both for a file already on disk and for a
                    // download just started.
                    cached = true;
                }
            }

            if (cached)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Built once and reused, so each build carries the text and progress last set on it;
     * download() sets empty text before posting. The channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Asks the loader to read filename in merge mode so its entries are combined with the current
     * map and the file is deleted; the result is handled by the merge branch of
     * AudioCacheLoaderReceiver. filename must not be null. Files marked not found and the current
     * file are skipped, and loadingFile is not set, so this load is not guarded against running
     * twice.
     */
    public final void scheduleMerge(String filename)
    {
        if (filename.length() > 0)
        {
            if (!isNotFound(this, filename))
            {
                if (!filename.equals(currentFile))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles results of the updater service, which records downloads belonging to a cache file
     * other than the current one; the url arrives in the KEY extra. Only urls this service queued
     * lower activeDownloads, so results for downloads it did not count leave the counter alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.KEY");
                if (from_url != null && from_url.length() > 0)
                {
                    final String path = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", false);
                    // Autoplay fires once the download is recorded; a PendingIntent cancelled by
                    // its owner is ignored.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // isQueued is checked before the url is removed, since removal would make it
                    // false and skip the count-down.
                    if(isQueued(from_url))
                    {
                        // unmark downloading of this url
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(from_url, path);

                        activeDownloads--;

                        // if no more downloads active, stop service and get rid of notification
                        if (activeDownloads <= 0)
                        {
                            // At zero the pending changes are saved and stopForeground(true) also
                            // removes the notification; clamping to zero keeps an extra result
                            // from leaving the count negative for the next download.
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // An updater result for a download this service did not queue is still
                        // announced but leaves the counter alone.
                        broadcastDownloaded(from_url, path);
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.KEY");

                if(from_url != null && from_url.length() > 0)
                {
                    // Cancellation and error results are not rebroadcast here; they only release
                    // the queue slot and count down.
                    if(isQueued(from_url))
                    {
                        // unmark downloading of this url
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;

                        // if no more downloads active, stop service and get rid of notification
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.KEY");

                if(from_url != null && from_url.length() > 0)
                {
                    if(isQueued(from_url))
                    {
                        // unmark downloading of this url
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;

                        // if no more downloads active, stop service and get rid of notification
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. current is true when the download was started for the map in
     * use; a result updates the map only when it is current or the map already holds the url, so
     * downloads for other cache files whose urls this map lacks are only forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUDIO_CACHE_FILENAME");
            final boolean current = filename != null && filename.equals(currentFile);

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // recuperamo url sorgente
                String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");

                // A DOWNLOADING result marks the url queued even if this service did not start it,
                // but does not raise activeDownloads.
                if (from_url != null && from_url.length() > 0 && (current || cache.hasItem(from_url)))
                {
                    String path = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH");

                    // update status to downloading
                    cache.setStatus(from_url, CacheItem.CacheStatus.DOWNLOADING);
                    markQueued(from_url);

                    broadcastDownloading(from_url, path);
                }
            }
            // A DOWNLOADED result for the map in use or a url it holds updates the map;
            // independently, any result tagged with a different cache file is forwarded to the
            // updater below, so a url known to both maps is recorded in both.
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // recuperamo url sorgente
                String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0)
                {
                    if (current || cache.hasItem(from_url))
                    {
                        String path = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH");

                        // mark as downloaded and update status
                        cache.setDownloaded(from_url, true);
                        cache.setStatus(from_url, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Computed before the url leaves the queue, because isQueued would be
                        // false afterwards; a current download counts down even when this service
                        // did not queue it.
                        final boolean active = current || isQueued(from_url);

                        // unmark downloading of this url
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(from_url, path);

                        if (active)
                        {
                            activeDownloads--;

                            // if no more downloads active, stop service and get rid of notification
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache file name are recorded in that file by
                    // the updater service rather than in the map in use.
                    if (!current)
                    {
                        final String path = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 &&
                                from_url != null && from_url.length() > 0 &&
                                path != null && path.length() > 0
                                )
                        {
                            // let the updater record the download in the cache file it belongs to
                            Intent intentUpdater = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras, including autoplay and its PendingIntent, are
                            // copied first, and the three puts after them overwrite any keys of
                            // the same name.
                            if (intent != null)
                            {
                                intentUpdater.putExtras(intent.getExtras());
                            }

                            intentUpdater.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUDIO_CACHE_FILENAME", filename);
                            intentUpdater.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.KEY", from_url);
                            intentUpdater.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PATH", path);

                            // enqueue
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // recuperamo url sorgente
                String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");

                // Progress is shown only for the map in use or urls it holds; total and progress
                // arrive as longs and default to 0 when missing.
                if (from_url != null && from_url.length() > 0 && (current || cache.hasItem(from_url)))
                {
                    // recuperiamo progressi di download
                    long progress = intent.getLongExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH");

                    // get file name
                    String text = "";
                    // Shows only the last path segment: "/files/audio/one.mp3" gives "one.mp3", a
                    // path with only backslashes is split at the last one, a path with neither
                    // separator is shown whole, and a null path shows empty text.
                    if (path != null)
                    {
                        String filepart = path;
                        int pos = filepart.lastIndexOf('/');
                        if(pos < 0)
                        {
                            pos = filepart.lastIndexOf('\\');
                        }
                        if(pos >= 0)
                        {
                            pos += 1;
                            filepart = filepart.substring(pos);
                        }
                        text = filepart;
                    }

                    // notifies download continues...
                    Notification notification = getNotificationBuilder().setContentText(text)
                            .setProgress((int) total, (int) progress, false).build();
                    // Posting under the foreground notification id updates that notification in
                    // place. The int casts keep the low 32 bits, so byte counts above 2147483647
                    // wrap.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.ERROR".equals(action))
            {
                // retrieve source url
                String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");

                // The entry is marked ERROR before the error is rebroadcast; a downloader message
                // goes out in the FILE extra, otherwise an ERROR with an empty FILE extra is sent.
                if (from_url != null && from_url.length() > 0 && (current || cache.hasItem(from_url)))
                {
                    // update item status
                    cache.setStatus(from_url, CacheItem.CacheStatus.ERROR);

                    // broadcast respective event to interested parties
                    final String errorMessage = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Same release as for DOWNLOADED: the url leaves the queue and, for the map in
                    // use or a queued url, the count drops.
                    if (current || isQueued(from_url))
                    {
                        // unmark downloading of this url
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;

                        // if no more downloads active, stop service and get rid of notification
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // recuperamo url sorgente
                String from_url = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI");

                // A cancelled download is marked CANCELLED and released from the queue without a
                // dedicated broadcast of its own.
                if (from_url != null && from_url.length() > 0 && (current || cache.hasItem(from_url)))
                {
                    // update item status to cancelled
                    cache.setStatus(from_url, CacheItem.CacheStatus.CANCELLED);

                    // remove download from queue
                    if (current || isQueued(from_url))
                    {
                        // remove url from queued urls list
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(from_url);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;

                        // if no more downloads active, stop service and get rid of notification
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set as the status listener of every map this service creates or adopts; each status change
     * stamps lastChangeTime, which keeps hasPendingChanges true until a later save succeeds, and
     * is rebroadcast as STATUS_CHANGE with the status name. It is initialized after cache, so
     * onCreate attaches it to the first map.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(url, status.name());
        }
    };

    /**
     * Handles saver results only for the file in savingFile, ignoring results for other names.
     * Each result clears savingFile so a new save can start, then starts the load waiting in
     * pendingFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // A change made while the save ran stays pending
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // The waiting load starts only after savingFile is cleared; startLoader
                        // leaves pendingFile set when it skips a load already running, so it is
                        // cleared here as well.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // stay pending and the next saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A result with MERGE_AND_DELETE comes from scheduleMerge and combines
     * another file's map with the one in use; otherwise a LOADED result for the current file
     * adopts the loaded map, while CANCELLED, FILE_NOT_FOUND and ERROR results only matter for the
     * file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    final boolean merge = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean merged = false;

                        // Merging requires a name other than currentFile and a map registered
                        // under it once loaded; otherwise nothing changes and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            AudioCacheMap newcache = getCache(filename);

                            if (newcache != null)
                            {
                                if (newcache != null)
                                {
                                    // The loaded map takes over: it receives the current map's
                                    // entries and becomes the map in use, still under the name
                                    // currentFile. For example, with currentFile "b" and file "a"
                                    // merged, map A gains B's entries, becomes cache, and the
                                    // registry maps "b" to A while the entry for "a" is removed
                                    // below.
                                    newcache.deleteCallback = deleteListener;
                                    newcache.statusListener = statusListener;

                                    // merge changes with current pending
                                    if (newcache != cache && cache != null)
                                    {
                                        newcache.merge(cache);
                                    }

                                    cache = newcache;

                                    // save merged changes to current
                                    registerCache(currentFile, cache);
                                }

                                // delete file containing persisted cache
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a task whose result is not
                                // acted on.
                                final String absolutePath = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean success)
                                        {
                                        }
                                    }).execute(absolutePath);
                                }

                                // Marking the file not found stops scheduleMerge from requesting
                                // this merge again.
                                markNotFound(AudioCacheService.this, filename);

                                // remove (after merge)
                                if (cacheRegistry != null)
                                {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged)
                        {
                            // The merged map exists only in memory, so it is stamped as changed to
                            // be written under currentFile by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain LOADED result is adopted only when its name is still current;
                        // selectCache with merge set reattaches listeners and merges in the old
                        // map if the registered one differs.
                        if (filename.equals(currentFile))
                        {
                            // load cache as current cache
                            selectCache(filename, true);

                            // check schedule
                            if (filename.equals(pendingFile))
                            {
                                pendingFile = "";
                            }

                            // mark mutated
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.MERGE_AND_DELETE", false);

                // A missing file in merge mode is marked so scheduleMerge skips it from then on;
                // markNotFound ignores a null name.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.MERGE_AND_DELETE", false);

                // Loader errors in merge mode are dropped without marking the file, so a later
                // scheduleMerge may request it again.
                if (!merge)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the url is marked downloaded in the map in use, before the
     * asynchronous delete has finished and even when the stored path is empty; false for a null
     * map, an empty url, or a url not marked downloaded. When the file is already gone, the flags
     * are reset at once and nothing is broadcast.
     */
    public final boolean deleteCache(final String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            if (cache.isDownloaded(uri))
            {
                final String path = cache.getPath(uri);

                if(path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {

                            @Override
                            public void onDeleted(boolean success)
                            {
                                // Only a successful delete resets the entry to not downloaded and
                                // READY; on failure the entry keeps its downloaded flag.
                                if (success)
                                {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        // set not downloaded
                        cache.setDownloaded(uri, false);

                        // set status ready
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean enqueueDownload(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Sends a cancel to the downloader only for urls whose status is QUEUED or DOWNLOADING; other
     * statuses, a null map or an empty url are ignored. Any CANCELLED result is then handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", uri);
                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Switches the map in use; filename must not be null and an empty name is ignored. For
     * example, with currentFile empty, choosing "a" adopts it and merges in the entries gathered
     * so far; with currentFile "a", choosing "b" saves "a" first and then selects "b" without
     * merging; choosing "a" again does nothing. With no map at all, the new one is selected
     * without saving.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFile))
                {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0)
                {
                    selectCache(filename, true);
                    return;
                }

                saveCurrent();
            }

            selectCache(filename, false);
        }
    }

    /**
     * This and the getters below fall back to an empty string, false or CacheItem.empty() while no
     * map exists, as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        String path = "";

        if (cache != null)
        {
            path = cache.getDirectory();
        }

        return path;
    }

    public final boolean isCached(String url)
    {
        boolean cached = false;

        if (cache != null)
        {
            cached = cache.isDownloaded(url);
        }

        return cached;
    }

    public final CacheItem getCacheItem(String url)
    {
        CacheItem item;

        if (cache != null)
        {
            item = cache.getItem(url);
        }
        else
        {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean isAvailable(String url)
    {
        boolean available = false;

        if (cache != null)
        {
            available = cache.hasItem(url);
        }

        return available;
    }

    public final String getCachePath(String url)
    {
        String path = "";

        if (cache != null)
        {
            path = cache.getPath(url);
        }

        return path;
    }

    public final String getItemName(String url)
    {
        String title = "";
        if (cache != null)
        {
            title = cache.getName(url);
        }

        return title;
    }

    /**
     * This and the setters below do nothing while no map exists.
     */
    public final void setItemState(String url, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(url, status);
        }
    }

    public final void setItemDownloaded(String url, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(url, downloaded);
        }
    }

    public final void setItemProgress(String url, int currentTime)
    {
        if (cache != null)
        {
            cache.setProgress(url, currentTime);
        }
    }

    public final void setItemProgressStatus(String url, int currentTime, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setProgressAndStatus(url, currentTime, status);
        }
    }

    /**
     * Broadcasts go through the local manager, so only receivers in this process see them; LOADED
     * carries the file name for both plain loads and merges.
     */
    final void broadcastLoaded(String filename)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastSaved(String filename)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.SAVED");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(newintent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.CANCELLED");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastStatusChange(String url, String status)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATUS", status);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILE", url);

        broadcastManager.sendBroadcast(newintent);
    }

    /**
     * An ERROR with an empty FILE extra and no message, sent when no detail is known.
     */
    final void broadcastError()
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.ERROR");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILE", "");

        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastErrorMessage(String message)
    {
        // the message is sent in the file extra
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.ERROR");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILE", message);

        broadcastManager.sendBroadcast(newintent);
    }

    /**
     * Unlike the one-argument form, the url goes in FILE and the text in ERROR_MESSAGE, so the two
     * forms put the message in different extras.
     */
    final void broadcastErrorMessage(String url, String message)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.ERROR");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE", message);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FILE", url);

        broadcastManager.sendBroadcast(newintent);
    }

    /**
     * DOWNLOADED, DOWNLOADING, DELETED and ALREADY_IN_CACHE all carry the url in FROM_URI and the
     * local path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.DOWNLOADED");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", key);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastDownloading(String key, String path)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.DOWNLOADING");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", key);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(newintent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.DELETED");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", key);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(newintent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent newintent = new Intent();
        newintent.setAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.ALREADY_IN_CACHE");
        newintent.addCategory(Intent.CATEGORY_DEFAULT);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", key);
        newintent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(newintent);
    }
}
