/*
 * Fallback for when no metadata is fetched: it clears dialog 3 and the blinking, refreshes the
 * list, then shows dialog 2. That dialog uses the playlist item's title and description, with the
 * other track-info fields left blank.
 */
package com.misadex;

final class TrackInfoFallbackRunnable492823 implements Runnable {
  final Audio492823 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable492823(Audio492823 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.stopBlinking();
    activity.refreshAdapter();

    // use whatever info we have in the playlist for fields on the dialog
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // The scroll position is reset so the dialog opens at the top rather than where a previous
    // track's info was left.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;

    activity.showDialog(2);
  }
}
