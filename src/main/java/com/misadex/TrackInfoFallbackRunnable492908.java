/*
 * Opens dialog 2 for an item with no looked-up tags: dialog 3 closes, blinking stops, the list
 * refreshes, and only the item's title and description fill the fields.
 */
package com.misadex;

final class TrackInfoFallbackRunnable492908
    implements Runnable
{

    final Audio492908 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable492908(Audio492908 audio, AudioItem item)
    {
    	activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.refreshList();
        activity.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so an earlier track's values do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Every field is already set when showDialog(2) runs.
        activity.showDialog(2);
    }
}
