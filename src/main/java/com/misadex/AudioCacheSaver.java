package com.misadex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a
 * foreground service, so it enters the foreground before anything else.
 */
public class AudioCacheSaver extends IntentService {
    
    private volatile boolean cancelled;
    
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }
    
    /**
     * The silent notification the saver and the updater show while they write, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory("service")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.misadex.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        
        if (map != null) {
            try {
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.writeTo(getFileStreamPath(filename));
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        final Intent broadcast = new Intent("com.misadex.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.misadex.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
