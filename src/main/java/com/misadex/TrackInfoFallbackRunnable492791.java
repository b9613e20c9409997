/*
 * Opens dialog 2 for an item with no looked-up tags: dialog 3 closes, the list refreshes, and only
 * the item's title and description fill the fields.
 */
package com.misadex;

final class TrackInfoFallbackRunnable492791 implements Runnable {
    final Audio492791 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable492791(Audio492791 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so an earlier track's artist, album and year
        // do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
