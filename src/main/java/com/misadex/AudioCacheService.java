/*
 * Keeps an in-memory AudioCacheMap of audio items for the currently selected cache file and drives
 * separate downloader, loader, saver and updater services through intents, reacting to their local
 * broadcasts. download() starts a FileDownloader, records the key as pending, counts it in
 * activeDownloads and puts the service in the foreground; FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver update item state and, when the count reaches zero, save and leave the
 * foreground. Each item status change stamps lastChangeTime, and a save runs only when that is
 * newer than lastSaveTime. savingFilename and loadingFilename stop duplicate saver or loader
 * starts and filter out result broadcasts for other files. Outcomes are re-announced as
 * com.misadex.AudioCache.broadcast.* local broadcasts.
 */
package com.misadex;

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

public class AudioCacheService
        extends Service
        implements CacheBinding {
    
    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast whose message
     * has the path formatted into unable_to_delete_file. It is declared above cache because field
     * initializers run in textual order, so it is already assigned when cache is constructed with
     * it.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                final String message =
                    getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };
    
    /**
     * Map for currentFilename. selectFile and the merge-on-load path replace it, onDestroy sets it
     * to null, and every public accessor below checks for null before using it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Wall-clock millis of the most recent item status change or load; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only a SAVED result from the saver for the file being saved moves this forward, and it moves
     * to saveStartTime rather than to the arrival time.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis when the running save started. A SAVED result advances lastSaveTime to
     * this value, so changes made while the saver runs stay unsaved.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy, so a
     * non-null value means it is currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * If set, receives each status change after the local STATUS_CHANGE broadcast has been sent.
     */
    private CacheBinding.StatusListener externalListener;
    private String currentFilename = "";
    /**
     * Name of a file to load once the running save finishes; the saver receiver starts it, and
     * startLoader clears it when it loads that name.
     */
    private String pendingFilename = "";
    /**
     * Name the running AudioCacheSaver was started with, or "" when none is running. startSaver
     * refuses to start a second save under the same name, and the saver receiver ignores results
     * for any other name.
     */
    private String savingFilename;
    /**
     * Same role as savingFilename for AudioCacheLoader: startLoader sets it, and the CANCELLED and
     * ERROR loader results only count when their filename matches it.
     */
    private String loadingFilename;
    /**
     * Keys this service started downloads for that have not yet finished. Removing the last key
     * sets the field back to null, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads keeping the service in the foreground. download() increments it,
     * and each finish, cancel or error for a current-file or pending key decrements it; on
     * reaching zero it is clamped to 0, the cache is saved and the foreground notification
     * removed.
     */
    private int activeDownloads;
    
    /**
     * Process-wide registry from cache filename to map, created lazily and shared by every
     * instance of this service. startSaver registers the map here before starting AudioCacheSaver,
     * whose intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    
    LocalBroadcastManager localBroadcastManager;
    
    public AudioCacheService() { }
    
    /**
     * Stores "notfound_<filename>" = true in the "AudioCacheService" preferences so that load()
     * skips that file from then on. apply() writes asynchronously, and a null or empty name
     * records nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap accepts no
     * null values. Null or empty names are ignored for the same reason.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before the registry has been created, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 ||
                cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }
    
    /**
     * Starts a save of the current map under currentFilename only when a change is newer than the
     * last completed save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }
    
    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. Because a
     * dropped repeat leaves lastChangeTime ahead of the eventual saveStartTime, a later
     * saveCurrent still picks up those changes. savingFilename and saveStartTime are set before
     * the service starts so that its SAVED broadcast can be matched.
     */
    private void startSaver(String filename, AudioCacheMap forFilename) {
        if (filename == null || filename.length() == 0) return;
        if (forFilename == null) return;
        if (filename.equals(savingFilename)) return;
        
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        
        putCacheMap(filename, forFilename);
        
        intent.putExtra(
            "com.misadex.extra.FILENAME",
            filename);
        
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        
        ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * With no registered map, a fresh placeholder map is registered under the name and a loader is
     * started. When LOADED for that name arrives, this method runs again with replace true; if the
     * registry then holds a different map, the placeholder's items are merged into it and it
     * becomes the cache. With replace false, a registered map is adopted as it is, without any
     * merge.
     */
    private void selectFile(String filename, boolean replace) {
        AudioCacheMap map = getCacheMap(filename);
        
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = this.statusListener;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // A map taken from the registry may still carry listeners from an earlier service
            // instance, so they are pointed at this one.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            if (replace && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }
    
    /**
     * Both times are wall-clock millis. For example, a change at 1500 with the last save started
     * at 1000 counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Built once and then reused, so the progress updates and the foreground notification share
     * one builder. The channel id "audio_cache" matches the channel created in onCreate on API 26
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                        getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * The set is created on first use, and adding a key that is already present leaves it
     * unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    
    /**
     * Unlike saveCurrent, this saves the current map under the given name whether or not anything
     * changed.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind reach this service through the CacheBinding interface that
        // ServiceBinder wraps.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        
        /* create notification channel */
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        
        // Replaces a missing map or the shared EMPTY sentinel so that later setStatus calls write
        // into a map of this instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        
        // The statusListener field is initialized after cache, so it is attached here; without it,
        // status changes would neither stamp lastChangeTime nor be broadcast.
        cache.statusListener = this.statusListener;
        
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(
                       "com.misadex.FileDownloader.broadcast.DOWNLOADED");
            
            filter.addAction("com.misadex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.misadex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.misadex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.misadex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            final IntentFilter saverFilter =
                    new IntentFilter(
                       "com.misadex.AudioCacheSaver.broadcast.SAVED");
            
            saverFilter.addAction("com.misadex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.misadex.AudioCacheSaver.broadcast.ERROR");
            
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver, saverFilter);
                // Starts the in-flight name at "" so that any saver broadcast left over from an
                // earlier instance matches nothing.
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter =
                    new IntentFilter(
                       "com.misadex.AudioCacheLoader.broadcast.LOADED");
            
            loaderFilter.addAction(
                "com.misadex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            
            loaderFilter.addAction(
                "com.misadex.AudioCacheLoader.broadcast.CANCELLED");
            
            loaderFilter.addAction("com.misadex.AudioCacheLoader.broadcast.ERROR");
            
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        
        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(
                       "com.misadex.AudioCacheUpdater.broadcast.SAVED");
            
            filter.addAction("com.misadex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.misadex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the result of that save is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here lets saveCurrent below start a final save even if a save for
            // the same file was still marked as running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        saveCurrent();
        
        // The map stays reachable through cacheMaps, so its listeners are cleared to stop it
        // calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM have empty branches, and an unknown action
        // falls through without doing anything.
        final String action = intent.getAction();
        
        if(action.equals("com.misadex.AudioCache.action.START")) {
        } else if(action.equals("com.misadex.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaver ignores the request.
            String filename =
                intent.getStringExtra("com.misadex.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Saves unless ONLY_IF_CHANGED is true and nothing has changed since the last
            // completed save.
            if (
                !intent.getBooleanExtra("com.misadex.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if(action.equals("com.misadex.AudioCache.action.LOAD_CACHE")) {
            String filename =
                intent.getStringExtra("com.misadex.extra.FILENAME");
            
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            
            // An empty name after the fallback makes startLoader return without starting anything.
            startLoader(filename);
            
        } else if(action.equals("com.misadex.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.misadex.AudioCache.action.DOWNLOAD")) {
            
            download(
                intent.getStringExtra("com.misadex.extra.FROM_URI"),
                /* overwrite */ intent.getBooleanExtra("com.misadex.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.misadex.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.misadex.extra.AUTOPLAY_INTENT"));
            
        } else if(action.equals("com.misadex.AudioCache.action.DELETE")) {
            
            deleteCachedFile(
                intent.getStringExtra(
                    "com.misadex.extra.FROM_URI"));
            
        }
        
        // The system will not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    
    /**
     * Every item status change passes through here: it stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, then broadcasts and forwards the change.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            
            lastChangeTime = System.currentTimeMillis();
            
            broadcastStatusChange(key, status);
            
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    
    private void broadcastStatusChange(final String key, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum is sent by its name() string, so receivers must convert it back with valueOf.
        intent.putExtra("com.misadex.extra.STATUS", status.name());
        intent.putExtra("com.misadex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Both setters do nothing once onDestroy has set cache to null.
     */
    @Override
    public final void setProgress2(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    
    @Override
    public final void setState(final String key, final CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setStatus(key, newState);
        }
    }
    
    /**
     * All three saver outcomes are ignored unless their filename equals savingFilename; each
     * matching one clears that name and then starts any loader queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.misadex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                if (filename == null || !filename.equals(savingFilename)) return;
                
                // Saving moves lastSaveTime to when the save started, not to now. Example: saver
                // started at 1000, item changed at 1500, SAVED arrives at 2000; lastSaveTime
                // becomes 1000, so the change at 1500 still counts as unsaved.
                lastSaveTime = saveStartTime;
                
                broadcastSaved(filename);
                
                savingFilename = "";
                
                if (pendingFilename == null || pendingFilename.length() == 0) {
                    return;
                }
                startLoader(pendingFilename);
                // Cleared here as well, because startLoader keeps the name when that file is
                // already loading.
                pendingFilename = "";
                
            } else if ("com.misadex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                if (filename == null || !filename.equals(savingFilename)) return;
                
                broadcastCancelled(filename);
                
                savingFilename = "";
                
                if (pendingFilename == null || pendingFilename.length() == 0) {
                    return;
                }
                startLoader(pendingFilename);
                pendingFilename = "";
                
            } else if ("com.misadex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                if (filename == null || !filename.equals(savingFilename)) return;
                
                broadcastError();
                
                savingFilename = "";
                
                if (pendingFilename == null || pendingFilename.length() == 0) {
                    return;
                }
                startLoader(pendingFilename);
                pendingFilename = "";
            }
        }
    }
    
    /**
     * Plain LOADED results are applied only to the current file. MERGE_AND_DELETE results come
     * from load() and fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.misadex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                if (filename == null || filename.length() == 0) return;
                
                if (intent.getBooleanExtra("com.misadex.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheMap filenameMap = null;
                    
                    if (filename == null || filename.length() == 0) return;
                    // Merging a file into itself is refused, and so is a file that has no
                    // registered map to merge from.
                    if (filename.equals(currentFilename)) return;

                    filenameMap = getCacheMap(filename);
                    if (filenameMap == null) return;

                    if (filenameMap != null) {
                        filenameMap.deleteListener = deleteListener;
                        filenameMap.statusListener = statusListener;
                        
                        // The current map's items are merged into the loaded map, which then
                        // becomes the cache and is registered under currentFilename; when
                        // currentFilename is empty, putCacheMap ignores the registration.
                        if (filenameMap != cache && cache != null) {
                            filenameMap.mergeFrom(cache);
                        }

                        cache = filenameMap;
                        putCacheMap(currentFilename, cache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the merged source file is removed in the background, and the
                    // callback ignores the result.
                    final File cacheFile = getFileStreamPath(filename);

                    final String cachePath = cacheFile.getAbsolutePath();

                    if (cacheFile.exists()) {
                        (new FileRemovalTask(new FileRemovalTask.RemovalCallback() {
                            @Override
                            public void onComplete(boolean wasDeleted) { }
                        })).execute(cachePath);
                    }

                    // The merged file is flagged as not found and dropped from the registry, so
                    // load() will not merge it again.
                    markNotFound(AudioCacheService.this, filename);
                    
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    
                    // Marks the merged map as changed so that the next saveCurrent writes it under
                    // the current name.
                    lastChangeTime = System.currentTimeMillis();
                    
                    broadcastLoaded(filename);
                    
                } else if (filename.equals(currentFilename)) {
                    selectFile(filename, true);
                    
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    
                    lastChangeTime = System.currentTimeMillis();
                    
                    broadcastLoaded(filename);
                    loadingFilename = "";
                    
                }
            } else if ("com.misadex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                if (filename == null || !filename.equals(loadingFilename)) return;
                
                broadcastCancelled(filename);
                loadingFilename = "";
                
            } else if ("com.misadex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                // A merge source that was not found is flagged so load() stops requesting it;
                // otherwise an error is reported only if this is the file being loaded.
                if (intent.getBooleanExtra("com.misadex.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) return;

                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.misadex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename =
                    intent.getStringExtra("com.misadex.extra.FILENAME");
                
                // Errors for merge requests produce no broadcast; other errors count only for the
                // file being loaded.
                if (!intent.getBooleanExtra("com.misadex.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFilename)) return;

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * forCurrent holds when the download was started while this cache file was current, because
     * download() stores currentFilename in AUDIO_CACHE_FILENAME. Events for other files are still
     * applied when the current map tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fromFilename =
                intent.getStringExtra("com.misadex.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrent =
                fromFilename != null && fromFilename.equals(currentFilename);
            
            if ("com.misadex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.misadex.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                
                if (!forCurrent && !cache.isTracked(key)) return;
                
                final String path = intent.getStringExtra("com.misadex.extra.TO_PATH");
                
                // Marks the key pending even if another instance started it, so its later
                // completion decrements activeDownloads.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                addPending(key);
                
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.misadex.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.misadex.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.misadex.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } if ("com.misadex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.misadex.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                
                // Updates the item only when it belongs to the current file or the current map
                // tracks the key; the forwarding block below runs for every non-current event.
                if (forCurrent || cache.isTracked(key)) {
                    final String path = intent.getStringExtra("com.misadex.extra.TO_PATH");
                    
                    cache.setAvailable(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(
                            "com.misadex.extra.AUTOPLAY",
                            false)) {

                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(
                                "com.misadex.extra.AUTOPLAY_INTENT");

                        // The PendingIntent supplied to download(); a cancelled intent is ignored.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the key leaves pendingDownloads; checking after the removal
                    // would always report false for keys from other files.
                    final boolean forSaved =
                        forCurrent || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (forSaved) {
                        activeDownloads--;
                        // Once the last counted download finishes, the cache is saved and the
                        // foreground notification removed (true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are recorded there by
                // AudioCacheUpdater
                if (!forCurrent) {

                    // Forwards the result to AudioCacheUpdater with all original extras plus the
                    // file name, key and path. Both blocks run for a key that the current map
                    // tracks while the download belongs to another file.
                    String path =
                        intent.getStringExtra("com.misadex.extra.TO_PATH");

                    // exit if cache filename not given
                    if (fromFilename == null || fromFilename.isEmpty()) return;

                    // exit if no path given
                    if (path == null || path.isEmpty()) return;

                    if (key != null && !key.isEmpty()) {
                        final Intent localIntent =
                            new Intent(
                                "com.misadex.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        // copy intent extras
                        if (intent != null) {
                            localIntent.putExtras(intent.getExtras());
                        }

                        localIntent.putExtra(
                            "com.misadex.extra.AUDIO_CACHE_FILENAME",
                            fromFilename);

                        localIntent.putExtra(
                            "com.misadex.extra.KEY",
                            key);

                        localIntent.putExtra(
                            "com.misadex.extra.PATH",
                            path);

                        ContextCompat.startForegroundService(
                            AudioCacheService.this,
                            localIntent);
                    }
                }
            } else if ("com.misadex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.misadex.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                
                if (!forCurrent && !cache.isTracked(key)) return;
                
                final long bytesRead =
                    intent.getLongExtra("com.misadex.extra.PROGRESS_BYTES", 0);
                final long totalSize =
                    intent.getLongExtra("com.misadex.extra.TOTAL_BYTES", 0);
                
                // The notification shows only the base name of TO_PATH, cut after the last '/' or,
                // when there is none, after the last '\\'. Example: "/files/audio/a.mp3" becomes
                // "a.mp3".
                String filename = intent.getStringExtra("com.misadex.extra.TO_PATH");
                if (filename == null) filename = "";
                else {
                    int slashIndex = filename.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = filename.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        filename = filename.substring(1 + slashIndex);
                    }
                }
                
                final NotificationCompat.Builder notificationBuilder =
                    getNotificationBuilder();
                
                // Both byte counts are narrowed to int, so the bar is exact only for sizes up to
                // Integer.MAX_VALUE bytes.
                notificationBuilder.setContentText(filename)
                    .setProgress(
                        (int) totalSize,
                        (int) bytesRead,
                        false);
                
                final Notification notification =
                    notificationBuilder.build();
                
                // Uses the same id as the foreground notification, so each update replaces that
                // notification.
                notificationManager.notify(
                    R.id.audio_download_notification,
                    notification);
            } else if ("com.misadex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.misadex.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                
                if (!forCurrent && !cache.isTracked(key)) return;
                
                cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                
                final boolean forSaved =
                    forCurrent || isPending(key);

                // Only downloads for the current file or pending keys count against
                // activeDownloads.
                if (!forSaved) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
                
            } else if ("com.misadex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.misadex.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                
                if (!forCurrent && !cache.isTracked(key)) return;
                
                cache.setStatus(key, CacheItem.CacheState.ERROR);
                
                String errorMessage =
                    intent.getStringExtra("com.misadex.extra.ERROR_MESSAGE");
                
                // A supplied message goes in the FILE extra here, whereas broadcastErrorMessage
                // puts its message in ERROR_MESSAGE and the key in FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.misadex.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.misadex.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                final boolean forSaved =
                    forCurrent || isPending(key);

                if (!forSaved) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * Only pending keys affect activeDownloads, and only SAVED is re-announced as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.misadex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key =
                    intent.getStringExtra("com.misadex.extra.KEY");

                if (key == null || key.length() == 0) return;

                final String path =
                    intent.getStringExtra("com.misadex.extra.PATH");

                if (intent.getBooleanExtra("com.misadex.extra.AUTOPLAY", false)) {

                    PendingIntent autoplayIntent =
                        intent.getParcelableExtra("com.misadex.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A pending key is also removed from pendingDownloads and counted down before the
                // broadcast; other keys only get the broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }

                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.misadex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key =
                    intent.getStringExtra("com.misadex.extra.KEY");

                if (key == null || key.length() == 0) return;

                if (!isPending(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            } else if ("com.misadex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key =
                    intent.getStringExtra("com.misadex.extra.KEY");

                if (key == null || key.length() == 0) return;

                if (!isPending(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }
    
    /**
     * Generic error with an empty FILE extra, used when no key or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the key in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.misadex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Same extras as the downloader's DOWNLOADED intent, so listeners read FROM_URI and TO_PATH.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FROM_URI", key);
        intent.putExtra("com.misadex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.misadex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.misadex.extra.FROM_URI", key);
        intent.putExtra("com.misadex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Refuses a null or empty name and a name already loading. loadingFilename is set before the
     * start so the loader's broadcasts can be matched, and a queued pendingFilename for the same
     * file is cleared.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFilename)) return;
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.misadex.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }
    
    /**
     * A null filename throws at the length check. With no current name, the new file is selected
     * with replace true, so items gathered in the unnamed map are merged into an already
     * registered map. Otherwise the current map is registered and saved under its name before
     * switching. Example: current "a", switchTo("b") registers and saves "a", then selects "b"
     * without a merge. When cache is null, it only selects the file.
     */
    public final void switchTo(String filename) {
        if (filename.length() == 0) return;
        
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            
            if (currentFilename == null || currentFilename.length() == 0) {
                selectFile(filename, true);
                return;
            }
            
            putCacheMap(currentFilename, cache);
            saveFile(currentFilename);
        }
        
        selectFile(filename, false);
    }
    
    /**
     * Asks AudioCacheLoader to merge another file into the current cache; the loader receiver then
     * deletes that file. Files flagged by markNotFound and the current file are skipped.
     * loadingFilename is not set here, so merge requests are neither deduplicated nor filtered by
     * it.
     */
    public final void load(String filename) {
        if (filename.length() > 0) {
            boolean savedNotFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
                if (prefs != null) {
                    savedNotFound = prefs.getBoolean(
                        "notfound_" + filename,
                        false);
                }
            }
            
            if (!savedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.misadex.extra.FILENAME", filename);
                intent.putExtra("com.misadex.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    
    public final void setAvailable(String key, boolean available) {
        if (cache != null) cache.setAvailable(key, available);
    }
    
    /**
     * False while the set is null, which is its state whenever no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null &&
            pendingDownloads.contains(key);
    }
    
    /**
     * Returns true when the key is already pending, when the cached file exists (only checked if
     * overwrite is false), or when a download was started. It returns false with no cache, an
     * empty key, or no network. The cache check comes before the network check, so items already
     * cached are reported ready while offline.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onCompleted) {
        if (isPending(key)) return true;
        
        if (cache == null) return false;
        if (key == null || key.length() == 0) return false;
        
        if (!overwrite && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            final File file = new File(path);
            
            if (file.exists()) {
                // An already cached item is set to READY and announced with ALREADY_IN_CACHE
                // instead of being downloaded again.
                cache.setStatus(key, CacheItem.CacheState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.misadex.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.misadex.extra.FROM_URI", key);
                intent.putExtra("com.misadex.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        
        if (!NetworkChecker.isConnected()) return false;
        
        final Notification notif = getNotificationBuilder()
            .setContentText("")
            .build();
        
        // Counted before startForeground, and each completion, cancel or error for this key counts
        // it down again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
        
        cache.setStatus(key, CacheItem.CacheState.QUEUED);
        // The cache directory must exist before createPath and the downloader write into it.
        final File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        
        final String newFilename = cache.createPath(key);
        
        cache.setPath(key, newFilename);
        
        final Intent intent =
            new Intent(this, FileDownloader.class);

        intent.putExtra(
            "com.misadex.extra.FROM_URI",
            key);

        intent.putExtra(
            "com.misadex.extra.TO_PATH",
            cache.getFilePath(key));

        intent.putExtra(
            "com.misadex.extra.ACCEPT_HEADER",
            "audio/*");
        
        intent.putExtra(
            "com.misadex.extra.AUTOPLAY",
            autoplay);
        
        // Lets the downloader receiver tell whether a later result belongs to the file that was
        // current when the download started.
        intent.putExtra(
            "com.misadex.extra.AUDIO_CACHE_FILENAME",
            currentFilename);
        
        intent.putExtra(
            "com.misadex.extra.TIMESTAMP",
            System.currentTimeMillis());
        
        if (onCompleted != null) {
            intent.putExtra("com.misadex.extra.AUTOPLAY_INTENT", onCompleted);
        }

        intent.putExtra("com.misadex.extra.OVERWRITE", false);
        
        final ArrayList<String> unacceptable =
            new ArrayList<>();
        
        unacceptable.add("text/html");
        
        intent.putStringArrayListExtra(
            "com.misadex.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptable);
        
        startService(intent);
        // Marked pending after the start, so a repeat call returns true at the isPending check
        // instead of starting a second download.
        addPending(key);
        return true;
    }
    
    /**
     * Same as download with no overwrite, no autoplay and no completion intent.
     */
    public final boolean downloadQuietly(String key) {
        return download(key, false, false, null);
    }
    
    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The resulting CANCELLED broadcast from
     * FileDownloader updates status, pending keys and activeDownloads.
     */
    public final void cancelDownload(String key) {
        if (cache == null) return;
        if (key == null || key.length() == 0) return;
        
        CacheItem.CacheState status = cache.getStatus(key);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) return;
        
        final Intent intent = new Intent(
            "com.misadex.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(),
            FileDownloader.class);
        
        intent.putExtra("com.misadex.extra.FROM_URI", key);
        intent.putExtra("com.misadex.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.misadex.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }
    
    /**
     * Returns false with no cache, an empty key, no network, or a key that is not cached. A true
     * result means only that the request was handled: an empty path does nothing, a missing file
     * just resets the item, and an existing file is removed in the background, with the outcome
     * reported by broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null) return false;
        
        if (key == null || key.length() == 0 ||
            !NetworkChecker.isConnected() ||
            !cache.isCached(key)) {
            return false;
        }
        
        final String path = cache.getFilePath(key);
        if (path == null || path.length() == 0) {
            return true;
        }
        
        final File file = new File(path);
        
        if (!file.exists()) {
            cache.setAvailable(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }

        final FileRemovalTask deleteTask = 
            new FileRemovalTask(new FileRemovalTask.RemovalCallback() {
                @Override
                public void onComplete(boolean wasDeleted) {
                    if (wasDeleted) {
                        cache.setAvailable(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
        deleteTask.execute(path);
        return true;
    }
    
    /**
     * These accessors return empty defaults once onDestroy has set cache to null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }
    public final boolean contains(String key) {
        if (cache != null) return cache.isTracked(key);
        return false;
    }
    public final boolean isCached(String filename) {
        if (cache != null) return cache.isCached(filename);
        return false;
    }
    public final String getFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }
}
