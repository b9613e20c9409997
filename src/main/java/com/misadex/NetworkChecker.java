package com.misadex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context. Both checks are false when no Context can be
 * had. They do not block, so they may be called on any thread.
 */
public final class NetworkChecker {

    private NetworkChecker() { }

    /**
     * The application of this process. No caller passes a Context, so it is taken from
     * ActivityThread.currentApplication(); null if that cannot be had.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
    
    private static NetworkInfo activeNetwork() {
        final Context context = appContext();
        if (context == null) return null;
        final ConnectivityManager manager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
    
    /**
     * An active network is connected.
     */
    static boolean isConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
    
    /**
     * The active network is connected and is Wi-Fi.
     */
    static boolean isWifiConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() &&
            info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
