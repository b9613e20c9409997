/*
 * Runnable that shows track info using only val$item: it removes dialog 3, fills this$0's title
 * and description from the item, blanks the artist, album, year and shoutcast fields, and resets
 * the scroll.
 */
package com.misadex;

final class TrackInfoFallbackRunnable492836
    implements Runnable
{

    final Audio492836 this$0;
    final AudioItem val$item;

    TrackInfoFallbackRunnable492836(Audio492836 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.updatePlaylistView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Dialog 2 opens last, after every trackInfo field and showingTrackInfo have been set.
        this$0.showDialog(2);
    }
}
