/*
 * Receives fetched metadata for one playlist item and opens the track-info dialog with it. It
 * clears dialog 3 and the blinking, then takes the title and description from the item and artist,
 * album and year from the metadata. After resetting scroll it refreshes the list and shows dialog
 * 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492823 implements TrackInfoCallback {
  final Audio492823 activity;
  final AudioItem item;

  TrackInfoLoadedCallback492823(Audio492823 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo meta_data) {
    activity.removeDialog(3);

    activity.stopBlinking();

    activity.trackInfoTitle = item.title;
    if (meta_data != null) {
      activity.trackInfoArtist = meta_data.artist;
      activity.trackInfoAlbum = meta_data.album;
      activity.trackInfoYear = meta_data.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;

    activity.refreshAdapter();

    activity.showDialog(2);
  }
}
