/*
 * Copies a track's details into the activity's track-info fields once the lookup finishes, then
 * refreshes the list and opens the track-info dialog.
 */
package com.misadex;

final class TrackInfoLoadedCallback492908
    implements TrackInfoCallback
{

    final Audio492908 activity;
    final AudioItem item;

    TrackInfoLoadedCallback492908(Audio492908 audio, AudioItem item)
    {
    	activity = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. refreshList runs after the fields
     * and view are updated.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so that each newly shown track opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.refreshList();
        activity.showDialog(2);
    }
}
