/*
 * Runs a background service that keeps a per-file map of audio download state, starts and cancels
 * downloads, deletes downloaded files, and saves or loads these maps by file name through helper
 * services. Requests arrive as start intents or through the bound instance. Results come back as
 * local broadcasts, which four inner receivers apply to the current map before the service
 * re-broadcasts its own events to in-process listeners. Maps sit in a static table keyed by file
 * name, so they outlive a single service instance. A save is needed only when a status change is
 * newer than the start of the last confirmed save.
 */
package com.mivorio.dev453956.app993481;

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
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev453956.app993481.AudioCacheMap.DeleteCallback;
import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started by startService intents or by binding. onCreate registers the receivers that every later
 * step relies on, so no download, save or load result is handled before onCreate or after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Shared by every instance and by static callers, and created on the first putCache, so
     * getCache returns null until then. putCache turns a null map into a removal, which also keeps
     * nulls out of the ConcurrentHashMap, since it rejects them.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Counts the downloads holding the foreground notification. Result handlers decrement it and
     * clamp it at zero; reaching zero saves if changed and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Holds the URLs whose outcome this instance still waits for. It becomes null rather than
     * empty once the last one is removed, so every reader checks for null first. Filled by
     * startDownload and by DOWNLOADING broadcasts.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcaster;
    /**
     * Wall-clock millis of the latest status change or load, compared with lastSaveTime by
     * hasChanged.
     */
    private long lastChangeTime;
    /**
     * Set only on a SAVED broadcast, and then to savingStartTime rather than the arrival time, so
     * a change made while the save ran stays newer and causes another save. Example: save starts
     * at 100, a status changes at 150, SAVED arrives at 200; lastSaveTime becomes 100, and 150 >
     * 100 keeps hasChanged true.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Names the file the current map belongs to; empty until selectCache or switchCache sets one.
     * Sent with each download request so results can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * File name of the load in flight. loadCache drops another request for it until a matching
     * loader result clears it.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight. saveCache drops another request for it, and the saver
     * receiver acts only on results carrying this name.
     */
    private String savingFileName;
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Lets a caller ask for a save whether or not it holds the bound instance. With the instance,
     * saveIfChanged runs at once on the caller's thread. Without it, a SAVE_CACHE intent is sent
     * with ONLY_IF_CHANGED set and no file name, so onStartCommand falls back to currentFileName.
     */
    static void requestSaveCache(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        }
        else {
            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
    /**
     * Publishes a map under a file name, or removes the entry when cache is null; a null or empty
     * name is ignored. saveCache uses it so the map can be reached by name, and the loader
     * receiver uses it to re-register a merged map.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Bound to every map this service creates or adopts, and cleared in onDestroy. It turns each
     * file deletion the map reports into a DELETED broadcast, or into an ERROR broadcast with the
     * localized message. Declared before currentCache, so it is already set when that field's
     * initializer runs.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * The map that all public queries and downloads go through. It starts as an empty default map
     * with no status listener, because broadcastListener is declared further down and is still
     * null here; onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Records in the private preferences file, under notfound_ plus the name, that a cache file
     * was merged away or not found; preloadCache reads the same key and skips that file. apply
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }
    /**
     * Hands a save to AudioCacheSaver. The intent carries only the name, so the map is first
     * published under that name in the static table. Setting savingFileName and savingStartTime
     * before the start lets the saver receiver match the result and advance lastSaveTime. From API
     * 26, ContextCompat.startForegroundService requires the saver to call startForeground
     * promptly.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache == null) return;
        if (fileName.equals(savingFileName)) return; // same file save request in queue
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * With no map in memory for fileName, the service switches at once to a fresh map, holding the
     * entries of the current one when fallbackMerge is set, and
     * loads the file in the background; the loader's LOADED broadcast for the current file calls
     * back here with fallbackMerge true. With a map present, its callbacks are rebound to this
     * instance, because maps in the static cacheMaps can outlive the service that created them.
     */
    private void switchCache(String fileName, boolean fallbackMerge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // The new map needs the listener set here, since onCreate bound only the map that was
            // current at that time.
            currentCache.statusListener = broadcastListener;
            if (fallbackMerge && oldCache != null) {
                currentCache.merge(oldCache);
            }
            // The placeholder is registered before loading so the LOADED callback's switchCache
            // finds a map. If by then the entry holds a different map, the placeholder's entries
            // are merged into it. If not, the map found is the placeholder itself and no merge
            // happens.
            putCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = broadcastListener;
            // The identity check keeps a map from merging into itself.
            if (fallbackMerge && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set in both branches only after the map is chosen, so currentFileName always names the
        // map now current.
        currentFileName = fileName;
    }
    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name. switchCache treats null as a reason to load from disk.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }
    /**
     * Saves the current map only when a status change came after the start of the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            // save
            long curTime = System.currentTimeMillis();
            saveCache(currentFileName, currentCache);
        }
    }
    private boolean hasChanged() {
        // Both times start at zero, so a new instance reports no change until a status change or
        // load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Sent instead of a download when startDownload finds the file already recorded and present on
     * disk.
     */
    private void broadcastAlreadyInCache(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Carries the key both as FROM_URI and as FILE, so listeners reading either extra see it. The
     * message is null when the downloader sent none.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Used for save and load failures, which have no URL, so FILE is empty and no message is
     * attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Like every broadcast here, this goes through LocalBroadcastManager and reaches only
     * receivers in this process.
     */
    final void broadcastDeleted(String downloadId, String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", downloadId);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent both when a download finishes for the current map and when the updater confirms a
     * result written into another cache file.
     */
    final void broadcastDownloaded(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Shared by saver and loader cancellations, so it carries a cache file name, not a URL.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent after the current map has taken in a loaded or merged file. lastChangeTime is stamped
     * before each call, so the result is saved later.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Built once per instance and reused, so progress updates change only the text and the bar,
     * and setOnlyAlertOnce keeps those repeats silent. The channel id must match the channel
     * onCreate registers on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void startForegroundNotification(Notification notification) {
        // Counts each download that startDownload hands to the downloader; the receivers
        // decrement it on DOWNLOADED, CANCELLED and ERROR.
        activeDownloads++;
        // The PROGRESS handler uses the same id with notify, so progress replaces this
        // notification instead of adding one. A repeated startForeground with this id also just
        // replaces it.
        final int NOTIFICATION_ID = R.id.audio_download_notification;
        startForeground(NOTIFICATION_ID, notification);
    }
    /**
     * Saves the current map under whatever name is passed. selectCache calls it before switching,
     * while the name still matches the map.
     */
    private void triggerSave(String fileName) {
        saveCache(fileName, currentCache);
    }
    /**
     * ArraySet holds each URL once, so a URL tracked by both startDownload and a later DOWNLOADING
     * broadcast needs only one remove.
     */
    private void trackDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }
    /**
     * Handles a null set and a null URL. It turns false once a result handler has removed the URL.
     */
    final boolean isDownloading(String fromUri) {
        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first, because every broadcast helper and the receiver registrations below use
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On earlier versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Downloads go to app-specific external storage, which needs no storage permission.
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // Replaces a missing or EMPTY map so the listener can be attached below. Every later call
        // assumes currentCache is set while the service lives.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = broadcastListener;

        // Each registration is guarded by its field, and onDestroy unregisters and nulls all four.
        // The DEFAULT category matches the category added to every broadcast this service sends.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Clearing savingFileName here and loadingFileName below means a new instance
                // treats no save or load as in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM only bring the service up. Returning
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // lost work must be requested again.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
            // Without a FILENAME extra, SAVE_CACHE and LOAD_CACHE act on the current file. If
            // there is no current file either, the name stays empty and the save or load returns
            // at its empty-name guard.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev453956.app993481.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || hasChanged()) {
                triggerSave(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
            // The OVERWRITE extra decides only whether startDownload skips its already-in-cache
            // check.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app993481.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev453956.app993481.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
            // FROM_URI is the map key, which is the same URL the download was started with.
            deleteDownload(fromUri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees the SAVED
        // result of the save started below and lastSaveTime is not updated.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listener and callback are detached because the map may stay in the static table after
        // the service is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With the map gone, every query returns its empty default, delete callbacks skip the map
        // update, and selectCache switches without merging.
        currentCache = null;
        super.onDestroy();
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new ServiceBinder, through which clients call the
        // public methods directly.
        ServiceBinder<AudioCacheService> binder =
                new ServiceBinder<AudioCacheService>(this);
        return binder;
    }

    @Override
    public int getProgress(String url) {
        // Returns -1 when no map is present.
        return currentCache != null ? currentCache.getProgress(url) : -1;
    }
    /**
     * Convenience form that never overwrites and carries no autoplay PendingIntent.
     */
    public final boolean downloadFile(String url, boolean autoplay) {
        return startDownload(url, false, autoplay, null);
    }
    /**
     * Returns true when the URL is already tracked, already on disk, or handed to FileDownloader.
     * Returns false for a null or empty URL, no current map, or unavailable storage.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // Start the download in the background
        if (isDownloading(url)) {
            return true;
        }
        if (currentCache != null && url != null && url.length() > 0) {
            // A URL recorded as downloaded whose file is gone falls through and is downloaded
            // again.
            if (!overwrite && currentCache.isDownloaded(url)) { // check if file not already downloaded
                final String targetPath = currentCache.getFilePath(url);
                File file = new File(targetPath);
                if (file.exists()) {
                    currentCache.setStatus(url, CacheStatus.READY);
                    broadcastAlreadyInCache(url, targetPath);
                    return true; // not need to download, return with success
                }
            }

            // Order matters here: the status becomes QUEUED and the target file name is stored
            // before the path is read for TO_PATH. The foreground notification starts before
            // FileDownloader, so the service is in the foreground while the download runs.
            if (StorageUtils.isStorageAvailable()) {
                currentCache.setStatus(url, CacheStatus.QUEUED);
                File cacheDir = new File(currentCache.getCacheDirectory());
                cacheDir.mkdirs();
                final String extraPath = currentCache.createFileName(url);
                currentCache.setFileName(url, extraPath);
                // pass intent to download service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.mivorio.dev453956.app993481.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file. The receiver later uses the tag to
                // decide whether the result belongs to the then-current map or goes to the
                // updater.
                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false, since overwrite affected only the cache check above.
                intent.putExtra("com.mivorio.dev453956.app993481.extra.OVERWRITE", false);
                ArrayList<String> unacceptList = new ArrayList<String>();
                unacceptList.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev453956.app993481.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptList);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                startService(intent);
                // Tracked after the start, so isDownloading returns true for repeated requests
                // until a result handler removes the URL.
                trackDownload(url);
                return true;
            }
        }
        return false; // unable to start download
    }
    /**
     * Returns true when the key is recorded as downloaded, even if the path is empty or the
     * deletion later fails. Returns false without a map, for an empty key, with unavailable
     * storage, or when the key is not downloaded. An existing file is removed in a FileDeleteTask,
     * and the result is reported through broadcasts.
     */
    public final boolean deleteDownload(final String fileName) {
        if (currentCache == null || fileName == null || fileName.length() <= 0 ||
                !StorageUtils.isStorageAvailable()) {
            return false;
        }

        if (currentCache.isDownloaded(fileName)) {
            final String filePath = currentCache.getFilePath(fileName);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // If the file is already missing, only the record is corrected, synchronously and
                // with no broadcast.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // The service may be destroyed before the task completes, which
                                // leaves currentCache null.
                                if (currentCache != null) {
                                    currentCache.setDownloaded(fileName, false);
                                    currentCache.setStatus(fileName, CacheStatus.READY);
                                }
                                broadcastDeleted(fileName, filePath);
                            }
                            else {
                                // failure, file was not deleted
                                broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                }
                else {
                    // mark as deleted
                    currentCache.setDownloaded(fileName, false);
                    currentCache.setStatus(fileName, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * This query and the ones below delegate to the current map. When onDestroy has cleared it,
     * they fall back to false, NONE, an empty item or an empty string, and the setters do nothing.
     */
    public final boolean isDownloaded(String url) {
        if (currentCache != null) {
            return currentCache.isDownloaded(url);
        }
        return false;
    }
    public final boolean hasItem(String url) {
        if (currentCache != null) {
            return currentCache.hasItem(url);
        }
        return false;
    }
    @Override
    public CacheStatus getStatus(String url) {
        return currentCache != null ? currentCache.getStatus(url) : CacheStatus.NONE;
    }
    public final CacheItem getCacheItem(String fileName) {
        return currentCache != null ? currentCache.getCacheItem(fileName) : CacheItem.empty();
    }

    public final void setStatus(String url, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }
    /**
     * Persistence is stored as the map's downloaded flag.
     */
    public final void setPersistent(String url, boolean persistent) {
        if (currentCache != null) {
            currentCache.setDownloaded(url, persistent);
        }
    }

    public final void setProgress(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }
    public final void setProgressAndStatus(String url, int progress, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(url, progress, status);
        }
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }
    public final String getFilePath(String url) {
        return currentCache != null ? currentCache.getFilePath(url) : "";
    }
    public final String getTempPath(String url) {
        return currentCache != null ? currentCache.getTempPath(url) : "";
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current map. It is
     * skipped for the current file and for names marked notfound_ by an earlier merge or a missing
     * file. A null name throws at the length check.
     */
    public final void preloadCache(String fileName) {
        if (fileName.length() <= 0) return;
        if (currentFileName == null || !currentFileName.equals(fileName)) {
            boolean noSuchFile = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    noSuchFile = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (noSuchFile) return;

            // pass intent to loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.MERGE_AND_DELETE", true); // merge with current and delete from disk
            startService(intent);
        }
    }
    /**
     * Makes fileName the current cache file. With no map (after onDestroy) it switches without
     * merging. With no current name, the entries gathered so far are merged into the selected map.
     * A different name first publishes and saves the leaving map, then switches without merging.
     * Example: current a, select b with no map for b in memory; a is saved, a fresh map becomes
     * current, and b is loaded. Selecting the current name does nothing.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0) return;
        if (currentCache == null) {
            switchCache(fileName, false);
        }
        else if (!fileName.equals(currentFileName)) {
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            // save leaving file
            putCache(currentFileName, currentCache);
            triggerSave(currentFileName);
            // load new cache
            switchCache(fileName, false);
        }
    }
    /**
     * Starts AudioCacheLoader unless the same load is already in flight; null or empty names are
     * ignored. loadingFileName is set before the start, so a repeated request in between is
     * dropped.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        // pass intent to loader service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }
    /**
     * Cancels only QUEUED or DOWNLOADING items. The outcome arrives later as a CANCELLED broadcast
     * from FileDownloader, which ends the tracking. The timestamp and cache file name travel just
     * as in the download request.
     */
    public final void cancelDownload(String fileName) {
        if (currentCache == null || fileName == null || fileName.length() <= 0) return;
        final CacheStatus status = currentCache.getStatus(fileName);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            final Intent intent = new Intent("com.mivorio.dev453956.app993481.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", fileName);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Routes FileDownloader broadcasts into the current map. An event is applied when it was
     * started for the current cache file or when the current map holds the URL. Other events are
     * dropped, except DOWNLOADED, which is also handed to the updater for its own file, and
     * CANCELLED or ERROR for a tracked URL, which still end its download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName =
                    intent.getStringExtra("com.mivorio.dev453956.app993481.extra.AUDIO_CACHE_FILENAME");
            // A result tagged with the current file is applied to currentCache even if the map
            // lacks the URL.
            final boolean isCurrentAudioCache =
                    (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // currentCache is taken as non-null here, because onDestroy unregisters this
                    // receiver before it clears the map.
                    if (isCurrentAudioCache || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        trackDownload(fromUri); // force mark download
                        broadcastDownloading(fromUri, toPath); // broadcast to service listeners
                    }
                }
            }
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // check for isDownloading() before marking stopService
                        boolean stopService = isCurrentAudioCache || isDownloading(fromUri);
                        // Removal must come after the stopService check, because isDownloading is
                        // false once the URL is gone.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // mark as completed downloaded
                        if (stopService) {
                            activeDownloads--;
                            // Clamping at zero absorbs results for downloads this instance never
                            // counted, such as one tracked only through a DOWNLOADING broadcast.
                            // Example: two started downloads give 2; the first result leaves 1 and
                            // keeps the notification; the second reaches 0, saves, and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results tagged with another cache file also go to the updater to be written
                    // into that file, even when the current map held the URL.
                    if (!isCurrentAudioCache) {
                        // update audio cache
                        final String toPath = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.TO_PATH");
                        updateAudioCacheDownloaded(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || currentCache.hasItem(fromUri)) {
                        final long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.TO_PATH");
                        // Example: TO_PATH /data/podcasts/ep1.mp3 gives ep1.mp3. A path with only
                        // backslashes is split at the last one, and a path without separators is
                        // shown whole.
                        String basename = "";
                        if (toPath != null) {
                            basename = toPath;
                            int pos = basename.lastIndexOf('/');
                            if (pos < 0) pos = basename.lastIndexOf('\\');
                            if (pos >= 0) {
                                basename = basename.substring(pos + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so the ongoing notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The download is ended when the URL belongs to the current map or is tracked.
                    // The status is set only when the map is involved, and an untracked URL of
                    // another file is ignored entirely.
                    final boolean inCurrentCache = isCurrentAudioCache || currentCache.hasItem(fromUri);
                    if (inCurrentCache || isDownloading(fromUri)) {
                        if (inCurrentCache) {
                            currentCache.setStatus(fromUri, CacheStatus.CANCELLED);
                        }
                        // check for isDownloading() before marking stopService
                        boolean stopService = isCurrentAudioCache ||
                                isDownloading(fromUri);
                        if (stopService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // mark as completed downloaded
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handled the same way as CANCELLED, plus an ERROR broadcast carrying the
                    // downloader's message, which may be null.
                    final boolean inCurrentCache = isCurrentAudioCache || currentCache.hasItem(fromUri);
                    if (inCurrentCache || isDownloading(fromUri)) {
                        if (inCurrentCache) {
                            currentCache.setStatus(fromUri, CacheStatus.ERROR);
                        }
                        final String errorReason =
                                intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        broadcastErrorMessage(fromUri, errorReason);
                        // check for isDownloading() before marking stopService
                        boolean stopService = isCurrentAudioCache ||
                                isDownloading(fromUri);
                        if (stopService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // mark as completed downloaded
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Asks AudioCacheUpdater to mark fromUri downloaded at toPath inside another cache file. All
     * original extras, AUTOPLAY and AUTOPLAY_INTENT among them, are copied first; the three
     * explicit extras then overwrite any copies. Nothing is sent when any argument is null or
     * empty.
     */
    void updateAudioCacheDownloaded(String audioCacheFileName, String fromUri, String toPath,
            Intent originalIntent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            final Intent intent =
                    new Intent("com.mivorio.dev453956.app993481.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
            // replay original intent extras
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.KEY", fromUri);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Finishes downloads whose results were written into another cache file. Example: the current
     * file is b, and a tracked download tagged a is not in the current map. DOWNLOADED skips the
     * map and goes to the updater, and this SAVED ends the download. If the map did hold the URL,
     * the DOWNLOADED handler already ended it, and SAVED only re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    // Autoplay runs before the tracking check, so it fires whether or not this
                    // instance still tracks the key.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // check for isDownloading() before marking stopService
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);

                        // mark as completed downloaded
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // An untracked key still gets a DOWNLOADED broadcast but leaves the
                        // counter alone.
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and failure only end a tracked download; no broadcast is sent for
                // them here.
                final String key = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check for isDownloading() before marking stopService
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // mark as completed downloaded
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check for isDownloading() before marking stopService
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // mark as completed downloaded
                        activeDownloads--;
                        if (activeDownloads <= 0) {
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
     * Applies saver results only when their file name matches the save in flight, so a result for
     * an earlier save is ignored. Only SAVED advances lastSaveTime; after CANCELLED or ERROR the
     * change stays pending and the next saveIfChanged tries again. Each outcome clears
     * savingFileName, so the next save for that name is accepted.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent once the saver confirms the save in flight.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles two kinds of load: normal loads started by loadCache, and merge loads started by
     * preloadCache with MERGE_AND_DELETE set. Normal results count only for the current file or
     * the load in flight. Merge results never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev453956.app993481.extra.MERGE_AND_DELETE", false);
                    boolean sendBroadcast = false;
                    // In a merge load, the loaded file's map takes in the current entries and
                    // becomes the current map under the current name. The loaded file is then
                    // deleted, marked not found and unregistered. Example: current b, preload a;
                    // afterwards the map registered as b holds both sets of entries, and a is gone
                    // from disk and memory.
                    if (mergeAndDelete) {
                        // A merge load of the current file itself is ignored, as is one whose map
                        // is not registered.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap bottomCache = AudioCacheService.getCache(fileName);
                            if (bottomCache != null) {
                                // copy in memory maps
                                if (bottomCache != null) {
                                    bottomCache.deleteCallback = deleteCallback;
                                    bottomCache.statusListener = broadcastListener;
                                    if (bottomCache != currentCache && currentCache != null) {
                                        bottomCache.merge(currentCache);
                                    }
                                    currentCache = bottomCache;
                                    putCache(currentFileName, currentCache);
                                }

                                // remove bottomCache name disk file
                                File cacheFile = getFileStreamPath(fileName);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                }
                                            });
                                    task.execute(filePath);
                                }

                                // mark in SharedPreferences for no file found
                                markNotFound(AudioCacheService.this, fileName);

                                // remove in map of nameCache
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                sendBroadcast = true;
                            }
                        }
                        if (sendBroadcast) {
                            // Stamping lastChangeTime marks the merged map as changed, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A normal load is applied only while its file is still current; a result
                        // for a file no longer current is dropped.
                        if (fileName.equals(currentFileName)) {
                            // Merging here folds the entries gathered while loading into the
                            // loaded map.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app993481.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded so later preloads skip it. In normal
                // mode it is reported as an error for the load in flight.
                if (mergeAndDelete) {
                    // mark in SharedPreferences for no file found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app993481.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sent when FileDownloader reports that a download for the current map has started.
     */
    final void broadcastDownloading(String url, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * which is what makes hasChanged true, and is re-broadcast as STATUS_CHANGE with the enum name
     * and key before the optional listener is called.
     */
    private StatusListener broadcastListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String fileName, CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FILE", fileName);
                    broadcaster.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };
    private StatusListener statusListener;
}
