/*
 * Callback that receives a TrackInfo result: it removes dialog 3, takes the title and description
 * from val$item and the artist, album and year from the result, resets the scroll and then opens
 * dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492836
    implements TrackInfoCallback
{

    final Audio492836 this$0;
    final AudioItem val$item;

    TrackInfoLoadedCallback492836(Audio492836 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.trackInfoTitle = val$item.title;
        // With a null result, artist, album and year are set to empty strings rather than null,
        // just as the fallback runnable does.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.updatePlaylistView();
        this$0.showDialog(2);
    }
}
