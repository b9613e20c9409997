/*
 * Passes metadata results for one AudioItem to Audio492795.showTrackInfo. On error code -3 or -1,
 * it stores the error string s in lastBadHtml.
 */
package com.misadex;

final class TrackInfoResultListener492795 implements UrlMetadataTask.ResultListener {
    final Audio492795 owner;
    final AudioItem item;

    TrackInfoResultListener492795(Audio492795 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo audioResult) {
        owner.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) owner.lastBadHtml = s;
    }
}
