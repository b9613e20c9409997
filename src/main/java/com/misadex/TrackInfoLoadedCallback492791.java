/*
 * Fills the owning Audio492791's track-info fields once track info arrives. The title and
 * description always come from the stored item, while artist, album and year come from the result,
 * or become empty strings when it is null. It then closes dialog 3, stops the title blink,
 * refreshes the playlist view and shows dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492791 implements TrackInfoCallback {
    final Audio492791 owner;
    final AudioItem item;

    TrackInfoLoadedCallback492791(Audio492791 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
