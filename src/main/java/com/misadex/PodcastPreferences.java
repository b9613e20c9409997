package com.misadex;

import android.content.Context;

/**
 * The player settings. No screen writes a player type, so every screen streams.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
