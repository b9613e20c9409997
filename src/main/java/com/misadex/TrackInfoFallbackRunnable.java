/*
 * Fills the activity's track-info fields from the item alone (title and description, with artist,
 * album, year and shoutcast cleared). It first removes dialog 3, stops blinking and refreshes the
 * list, then resets scroll and opens dialog 2.
 */
package com.misadex;

final class TrackInfoFallbackRunnable implements Runnable
{
final Audio492785 activity;
final AudioItem item;

TrackInfoFallbackRunnable(Audio492785 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}

@Override
public final void run()
{
    activity.removeDialog(3);
    activity.stopBlinking();
    // Unlike TrackInfoLoadedCallback, the list is refreshed before the fields are set.
    activity.refreshAdapter();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
