/*
 * Takes the fetched tags for an item and fills the activity's track-info fields: artist, album and
 * year come from the tags, or are empty strings when the tags are null, and title and description
 * come from the item. It then refreshes the list and opens dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
final Audio492785 activity;
final AudioItem item;

TrackInfoLoadedCallback(Audio492785 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo tags)
{
    activity.removeDialog(3);
    activity.stopBlinking();
    activity.trackInfoTitle = item.title;
    if (tags != null)
    {
        activity.trackInfoArtist = tags.artist;
        activity.trackInfoAlbum = tags.album;
        activity.trackInfoYear = tags.year;
    } else
    {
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
