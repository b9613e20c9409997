package com.misadex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that file is not the service's
 * current one: KEY gets the file PATH, becomes available and DOWNLOADED in AUDIO_CACHE_FILENAME,
 * which is then saved. A map that is not registered is read from its file (or started empty) and
 * is not registered. The result (SAVED, CANCELLED or ERROR) carries the start intent's extras, so
 * SAVED echoes AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    
    private volatile boolean cancelled;
    
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.misadex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        
        final String filename = intent.getStringExtra("com.misadex.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.misadex.extra.KEY");
        final String path = intent.getStringExtra("com.misadex.extra.PATH");
        String result = "ERROR";
        
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            final File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setAvailable(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.writeTo(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        final Intent broadcast = new Intent("com.misadex.AudioCacheUpdater.broadcast." + result);
        broadcast.putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
