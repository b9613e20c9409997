package com.misadex;

final class Audio492836$17
    implements TrackInfoCallback
{

    final Audio492836 this$0;
    final AudioItem val$item;

    Audio492836$17(Audio492836 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio492836.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are set to empty strings, so values from an
        // earlier item are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artistName;
            this$0.trackInfoAlbum = trackinfo.albumName;
            this$0.trackInfoYear = trackinfo.releaseYear;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call; this callback never fills it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio492836.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio492836.access$5500(this$0);
        this$0.showDialog(2);
    }
}
