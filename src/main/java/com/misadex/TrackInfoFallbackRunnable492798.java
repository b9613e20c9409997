package com.misadex;

final class TrackInfoFallbackRunnable492798 implements java.lang.Runnable {
	final Audio492798 owner;
	final AudioItem track;
	
	TrackInfoFallbackRunnable492798(Audio492798 activity, AudioItem item) {
		owner = activity;
		track = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackTitleBlink();
		owner.refreshPlaylistAdapter();
		// The same fields as in TrackInfoLoadedCallback492798 with no info: only title and description come from
		// the track.
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
