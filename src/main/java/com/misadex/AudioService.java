package com.misadex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Only the player states are here so far; the rest of the service comes
 * with its own issue.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
