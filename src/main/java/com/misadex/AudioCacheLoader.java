package com.misadex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService before it broadcasts LOADED. A map already registered under that name keeps
 * its entries and takes the loaded ones it lacks. Every result echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    
    private volatile boolean cancelled;
    
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.misadex.extra.FILENAME");
        String result = "ERROR";
        
        if (filename != null && filename.length() > 0) {
            final File file = getFileStreamPath(filename);
            try {
                if (!file.exists()) {
                    result = "FILE_NOT_FOUND";
                } else {
                    final AudioCacheMap loaded = AudioCacheMap.readFrom(file);
                    final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else if (registered != null) {
                        registered.mergeFrom(loaded);
                        result = "LOADED";
                    } else {
                        AudioCacheService.putCacheMap(filename, loaded);
                        result = "LOADED";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        final Intent broadcast = new Intent("com.misadex.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.misadex.extra.FILENAME", filename);
        broadcast.putExtra("com.misadex.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.misadex.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
