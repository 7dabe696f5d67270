/*
 * Keeps the cache map for the current cache file, starts downloads, loads, saves and deletions for
 * it, and reports each outcome as a local broadcast. Requests arrive as actions in onStartCommand
 * or as direct calls through the bound instance. Work is handed to AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater by intent, and their results come back to
 * four inner receivers that onCreate registers and onDestroy removes. Maps travel between
 * components through a static registry keyed by file name, because the save and load intents carry
 * only that name. Shared state ties the parts together: savingFile and loadingFile block duplicate
 * jobs, pendingDownloads and activeDownloads decide when to leave foreground, and two timestamps
 * decide whether a save is due.
 */
package com.aldatia.nigeriansong;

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

public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Registry shared by every instance and by other classes through the static accessors.
     * putCacheMap creates it on first use, so getCacheMap returns null until then.
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap checks both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to, and empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it. Each download is tagged with it so the receivers
     * can tell results for the live map from results for other files.
     */
    String currentFile = "";
    /**
     * A file to load once the running save ends. The saver receiver loads it on SAVED, CANCELLED
     * or ERROR, and loadCache clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * File a save is running for, or empty. startSave refuses a second save of the same name, and
     * the saver receiver acts only on results whose FILENAME matches it.
     */
    private String savingFile;
    /**
     * File a load is running for, or empty. loadCache refuses to start it twice, and loader
     * results for other names are ignored unless they match currentFile.
     */
    private String loadingFile;
    /**
     * Built once and reused so that PROGRESS updates change the same download notification instead
     * of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private long lastSaveTime;
    /**
     * Wall-clock time at which the last save was started. It is copied into lastSaveTime only when
     * that save reports SAVED.
     */
    private long saveStartTime;
    private long lastRequestTime;
    /**
     * Optional extra observer of item status changes. itemListener calls it after broadcasting,
     * and a null value just skips the call.
     */
    private StatusCallback listener;
    private NotificationManager notificationManager;
    /**
     * Number of downloader jobs counted as running. Each started download raises it. Each
     * finished, cancelled or failed one that counts lowers it, and at zero the service saves if
     * needed and leaves foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. The receivers set it back to null once the last key is removed,
     * so every reader checks for null and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns deletion results reported by the map into DELETED or ERROR broadcasts. It is attached
     * to every map this service makes current.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastFailure(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * The live map. onCreate attaches itemListener. switchCache and a merge-mode load replace it,
     * and onDestroy sets it to null, which is why the public accessors check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Runs on every item status change in the live map. It stamps lastRequestTime first so
     * hasChanged reports unsaved work, then broadcasts STATUS_CHANGE with the status name and key.
     */
    private StatusCallback itemListener = new StatusCallback() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();
            {
                final Intent intent = new Intent();
                intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.aldatia.nigeriansong.extra.STATUS", status.name());
                intent.putExtra("com.aldatia.nigeriansong.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty name is ignored. A null map removes that name's entry: putCacheMap("a",
     * null) drops "a", and putCacheMap("a", m) stores or replaces it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, and before the registry has been created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag that markNotFound writes in the private preferences file "AudioCacheService"
     * under "notfound_" plus the name. It defaults to false. Only the empty name is checked here,
     * so callers must pass a non-null name.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) return false;
        boolean found = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
            found = prefs.getBoolean("notfound_" + fileName, false);
        return found;
    }

    /**
     * Sets the not-found flag for the name. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a following isNotFound already sees true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    // True when the cache changed after the last completed save.
    private boolean hasChanged() {
        // Both stamps are wall-clock millis. lastRequestTime moves on every item status change and
        // on each load or merge, while lastSaveTime moves only when the saver reports SAVED, to
        // the time that save started. A change stamped 1300 after a save stamped 1200 counts as
        // unsaved.
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Saves the live map under currentFile when hasChanged reports unsaved work. startSave returns
     * without acting if currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Publishes the map in the registry under the name before starting the saver, because the
     * intent carries only the name. A second call for a name already in savingFile does nothing
     * until the saver receiver clears it. Two SAVE_CACHE requests for "a" before SAVED arrives
     * therefore start one save.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        if (filename.equals(savingFile)) return;
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        saveIntent
                .putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename);
        savingFile = filename;
        // Taken before the saver starts, so any change during the save is stamped later than this
        // and still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        // On API 26 and up this starts the saver as a foreground service, which must then call
        // startForeground within the platform's time limit.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and up. The notification is
     * ongoing, shows no time, and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    AudioCacheService.this.getApplicationContext(), "audio_cache")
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

    /**
     * The set is created again when needed because the receivers set it to null once it empties.
     * Adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so in-process clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * Dispatches on the intent action. START and unknown actions do nothing. START_NOT_STICKY
     * means the system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.aldatia.nigeriansong.AudioCache.action.START"))
            return START_NOT_STICKY;
        else if (action.equals("com.aldatia.nigeriansong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSave returns
            // without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Without ONLY_IF_CHANGED the save always starts, subject to startSave's duplicate
            // check. With it set to true, the save starts only when hasChanged is true.
            if (!intent.getBooleanExtra("com.aldatia.nigeriansong.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged())
                saveCache(filename);
        } else if (action.equals("com.aldatia.nigeriansong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        } else if (action.equals("com.aldatia.nigeriansong.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.aldatia.nigeriansong.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI. OVERWRITE skips the check for an existing cached file,
            // and AUTOPLAY_INTENT is passed through to the downloader.
            String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.aldatia.nigeriansong.extra.OVERWRITE", false);
            boolean postDownloadAutoplay = intent.getBooleanExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldatia.nigeriansong.extra.AUTOPLAY_INTENT");
            download(key, overwrite, postDownloadAutoplay, autoplayIntent);
        } else if (action.equals("com.aldatia.nigeriansong.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
            deleteCached(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        // On API 26 and up, creates the low-importance "audio_cache" channel: secret on the lock
        // screen, no badge, no lights, no vibration. Creating a channel that already exists with
        // the same ID does not create a second one.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A map that is null or is the shared AudioCacheMap.emptyInstance is replaced, so the
        // itemListener below is never attached to the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyInstance)
            cacheMap = new AudioCacheMap(mapCallback);
        cacheMap.statusCallback = itemListener;
        // Each receiver is registered once, guarded by its null check. onDestroy unregisters it
        // and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldatia.nigeriansong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.aldatia.nigeriansong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.aldatia.nigeriansong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.aldatia.nigeriansong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.aldatia.nigeriansong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any leftover save guard so the first save of this instance is not
                // blocked.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any leftover load guard for the same reason.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no result arrives for a map that is about to be
        // detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, so the saveIfChanged below is not blocked by a save that
            // is still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save is started after the saver receiver is gone, so its result broadcast
        // reaches no receiver in this instance.
        saveIfChanged();
        // The map may still sit in the static registry, so its callbacks are removed to stop it
        // from calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves the live map under the given name, even when that name is not currentFile.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE. broadcastFailure below sends both
     * the key and a message.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastFailure(String key, String error) {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.aldatia.nigeriansong.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", key);
        intent.putExtra("com.aldatia.nigeriansong.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", key);
        intent.putExtra("com.aldatia.nigeriansong.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader unless the name is empty or already loading. loadingFile is set before
     * startService, so repeated calls are skipped until a loader result clears it.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;
        final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);
        // A queued request for the same file is satisfied by this load, so it is dropped.
        if (filename.equals(queuedFile)) queuedFile = "";
    }

    /**
     * If the registry has no map for the new name, a fresh empty map becomes current, is
     * registered, and a load is started for it. Otherwise the registered map is adopted with this
     * service's callbacks and, when merge is true, the old live map is merged into it. For
     * example, with live map M and registry "b" holding B, switchCache("b", true) calls B.merge(M)
     * and makes B current.
     */
    final void switchCache(final String newFilename, boolean merge) {
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = itemListener;
            AudioCacheService.putCacheMap(newFilename, cacheMap);
            loadCache(newFilename);
        } else {
            map.deleteCallback = mapCallback;
            map.statusCallback = itemListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // Set in both branches, so download tags and receiver comparisons use the new name from
        // here on. A loader result for it, which arrives later, then matches currentFile.
        currentFile = newFilename;

    }

    /**
     * A key already pending returns true without counting again. A call that starts the downloader
     * raises activeDownloads and goes foreground, and the receivers bring the count back down.
     */
    public final boolean download(final String key, boolean overwrite, boolean postDownloadAutoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns before the map check.
        if (isPending(key))
            return true;
        if (cacheMap == null) return false;
        if (key != null && key.length() > 0) {
            // When not overwriting, a key the map reports as cached is trusted only if its file
            // exists. The item is then marked READY and ALREADY_IN_CACHE is broadcast, with no
            // download and no change to the counters. A missing file falls through to a fresh
            // download.
            if (!overwrite && cacheMap.isCached(key)) {
                String dest = cacheMap.getPath(key);
                if (new File(dest).exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    final Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.aldatia.nigeriansong.extra.TO_PATH", dest);
                    broadcastManager.sendBroadcast(downloadIntent);
                    return true;
                }
            }
            // Returns false before any status change, so the item keeps its previous status.
            if (!ConnectivityChecker.isConnected())
                return false;
            // Through itemListener, this status change stamps lastRequestTime and broadcasts
            // STATUS_CHANGE.
            cacheMap.setStatus(key, CacheItem.Status.QUEUED);

            File dir = new File(cacheMap.getDirectory());
            // The result is ignored, and mkdirs also returns false when the directory already
            // exists.
            dir.mkdirs();
            String dest;

            // The new path is stored in the map before the intent is built, so the downloader
            // target and later getCachedPath answers agree.
            dest = cacheMap.createPath(key);
            cacheMap.setPath(key, dest);
            final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", key);
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.TO_PATH", cacheMap.getPath(key));
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", postDownloadAutoplay);
            // Tags the job with the cache file that is current now. FileDownloaderReceiver
            // compares it with currentFile to decide between the live map and AudioCacheUpdater.
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.aldatia.nigeriansong.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here. The overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            downloadIntent.putExtra("com.aldatia.nigeriansong.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            downloadIntent.putStringArrayListExtra("com.aldatia.nigeriansong.extra.UNACCEPTABLE_MIME_TYPES", list);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is raised and the service goes foreground with blank text before the
            // downloader starts. PROGRESS broadcasts later fill in the file name and progress bar
            // on the same notification ID.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            addPendingDownload(key);
        } else
            return false;
        return true;
    }

    @Override
    public final boolean enqueueDownload(final String key) {
        // Plain download: the cached-file shortcut applies, and there is no autoplay.
        return download(key, false, false, null);
    }

    /**
     * Null-safe: false when no downloads are pending or when the key is null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Requires a live map, a non-empty key and connectivity, and returns false otherwise or when
     * the key is not cached. A cached key with an existing file is deleted asynchronously. A
     * missing file resets the item at once. An empty path returns true and changes nothing.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap == null) return false;
        if (key != null && key.length() > 0 &&
                ConnectivityChecker.isConnected()) {
            if (cacheMap.isCached(key)) {
                final String file = cacheMap.getPath(key);
                if (file != null && file.length() > 0) {
                    if (new File(file).exists()) {
                        // On success the callback clears the downloaded flag, sets READY and
                        // broadcasts DELETED. On failure it broadcasts ERROR with the file path in
                        // the message.
                        new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, file);
                                } else
                                    broadcastFailure(key, getString(R.string.unable_to_delete_file, file));
                            }
                        }).execute(file);
                        return true;
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void setPlaybackPosition(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.Status state) {
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public final void setPinned(String key, boolean isPinned) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, isPinned);
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() when there is no live map.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String key) {
        // Answers from hasKey, meaning presence in the map rather than the downloaded flag.
        if (cacheMap != null)
            return cacheMap.hasKey(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getCachedPath(String key) {
        // Returns "" when there is no live map.
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * Handles FileDownloader broadcasts. A result updates the live map when its
     * AUDIO_CACHE_FILENAME equals currentFile or the key is already in the live map. All other
     * results are left to the updater path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // Re-adds the key to the pending set, which has no effect if it is already there, and
            // relays the event as AudioCache DOWNLOADING with the source and target.
            if ("com.aldatia.nigeriansong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.hasKey(key)) {
                        String file = intent.getStringExtra("com.aldatia.nigeriansong.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.aldatia.nigeriansong.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.aldatia.nigeriansong.extra.TO_PATH", file);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            } else if ("com.aldatia.nigeriansong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasKey(key)) {
                        String file = intent.getStringExtra("com.aldatia.nigeriansong.extra.TO_PATH");
                        // The downloaded flag is set before the status, so observers notified by
                        // the status change already see the flag.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldatia.nigeriansong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    // A CanceledException, raised when the target has been
                                    // cancelled, is ignored so that the bookkeeping below still
                                    // runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }

                        // Worked out before the key is removed, since removal would make isPending
                        // false. Example: pending {"u"} and activeDownloads 1; DOWNLOADED for "u"
                        // from the current file gives found true and a count of 0, which then
                        // triggers saveIfChanged and stopForeground(true).
                        boolean found = isCurrent;
                        if (!found) found = isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, file);
                        if (found) {
                            activeDownloads--;
                            // Clamped at zero so that extra results cannot drive the count
                            // negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are recorded by the updater service.
                    if (!isCurrent) {
                        String file = intent.getStringExtra("com.aldatia.nigeriansong.extra.TO_PATH");
                        // Runs only when the file name, key and path are all non-empty. If a
                        // non-current file's key is also in the live map, both this and the block
                        // above run.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
                                file != null && file.length() > 0) {
                            final Intent updateIntent = new Intent("com.aldatia.nigeriansong.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            {
                                if (intent != null)
                                    updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("com.aldatia.nigeriansong.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.aldatia.nigeriansong.extra.KEY", key);
                                updateIntent.putExtra("com.aldatia.nigeriansong.extra.PATH", file);
                            }
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.aldatia.nigeriansong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.hasKey(key)) {
                        // The byte counts are cast to int for setProgress, and both default to 0
                        // when missing.
                        long progress = intent.getLongExtra("com.aldatia.nigeriansong.extra.PROGRESS_BYTES", 0),
                                max = intent.getLongExtra("com.aldatia.nigeriansong.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.aldatia.nigeriansong.extra.TO_PATH");
                        // Show only the file name part of the target path.
                        if (name == null) name = "";
                        else {
                            // Keeps the text after the last separator: "/data/a/song.mp3" becomes
                            // "song.mp3". The backslash is tried only when there is no slash, and
                            // a name without either stays whole.
                            int k = name.lastIndexOf('/');
                            if (k < 0) k = name.lastIndexOf('\\');
                            if (k >= 0) name = name.substring(k + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same ID as startForeground, so this replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.aldatia.nigeriansong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Does the same counting as DOWNLOADED without a relay broadcast. The CANCELLED
                // status still goes out as STATUS_CHANGE through itemListener.
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasKey(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean found = isCurrent;
                        if (!found) found = isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (found) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.aldatia.nigeriansong.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasKey(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.aldatia.nigeriansong.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra of the ERROR
                        // broadcast. Without a message, broadcastError sends an empty FILE.
                        if (error != null && error.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.aldatia.nigeriansong.extra.FILE", error);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean found = isCurrent;
                        if (!found) found = isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (found) {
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
     * Handles results from AudioCacheUpdater for downloads that belonged to another cache file.
     * Only keys still pending lower activeDownloads. A key already removed by
     * FileDownloaderReceiver, because it was also in the live map, is not counted again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String file = intent.getStringExtra("com.aldatia.nigeriansong.extra.PATH");
                // Fires the autoplay intent carried through the copied downloader extras before
                // the counters are touched.
                if (intent.getBooleanExtra("com.aldatia.nigeriansong.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldatia.nigeriansong.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                }
                boolean found = isPending(key);
                if (found) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast whether or not the key was pending. Only a pending
                    // key changes the counters.
                    broadcastDownloaded(key, file);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, file);
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean found = isPending(key);
                    if (found) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean found = isPending(key);
                    if (found) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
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
     * Acts only on results for savingFile. Every outcome clears the guard and starts any queued
     * load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR hasChanged stays true and
     * the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the time the save started, so changes made while it ran still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    {
                        // Relays the saver's result as AudioCache SAVED.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.aldatia.nigeriansong.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Cancellation is relayed with the file name. An error is relayed below
                    // without one.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED covers three cases: merging another file into the
     * live map, adopting the current file's map, or noting that another file's map is ready.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // Merge the loaded map into the current one, then delete its file.
                if (intent.getBooleanExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", false)) {
                    // Applies only to a file other than currentFile whose map is in the registry.
                    // That map absorbs the live map, becomes live, and is registered under
                    // currentFile, while the source file and its registry entry are removed.
                    // Example: with currentFile "main", loading "old" calls oldMap.merge(mainMap)
                    // and sets registry["main"] to oldMap.
                    boolean removed = false;
                    if (filename == null || filename.length() <= 0) return;
                    if (!filename.equals(currentFile)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteCallback = mapCallback;
                            map.statusCallback = itemListener;
                            if (map != cacheMap && cacheMap != null)
                                map.merge(cacheMap);
                            cacheMap = map;
                            putCacheMap(currentFile, cacheMap);
                            {
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where openFileOutput writes.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of the deletion is ignored.
                                        }
                                    }).execute(filePath);
                            }

                            // The source file is being deleted, so it is flagged for isNotFound.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            removed = true;
                        }
                    }
                    if (removed) {
                        // Stamps the merged result as unsaved, so the next saveIfChanged writes it
                        // under currentFile.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    // With merge set, switchCache adopts the registry's map for this file and
                    // merges into it whatever the live map gathered while the load ran.
                    switchCache(filename, true);
                    if (filename.equals(queuedFile)) queuedFile = "";
                    lastRequestTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    // Another file's map is now in the registry, for a later switchCache.
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                // Like the other non-merge results below, this acts only when the name matches
                // loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                // In merge mode a missing file is only flagged for isNotFound, with no broadcast.
                // Otherwise the running load is reported as an error and cleared.
                if (intent.getBooleanExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.aldatia.nigeriansong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
                // Errors in merge mode produce no broadcast and leave loadingFile as it is.
                if (intent.getBooleanExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", false)) {

                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
}
