/*
 * Receives a track-info result, fills the owner's track-info fields from the track and that
 * result, then refreshes the playlist adapter and shows dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492798 implements TrackInfoCallback {
	final Audio492798 owner;
	final AudioItem track;
	
	TrackInfoLoadedCallback492798(Audio492798 activity, AudioItem item) {
		owner = activity;
		track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTrackTitleBlink();
		owner.trackInfoTitle = track.title;
		// A null result blanks artist, album and year so earlier values don't linger; title and
		// description always come from the track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.refreshPlaylistAdapter();
		owner.showDialog(2);
	}
}
