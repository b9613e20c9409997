package com.misadex;

/** Receives the tags that AssetInfoTask or StreamInfoTask read. */
interface TrackInfoCallback {

    /** Called once on the UI thread unless the task was cancelled; null means the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
