/*
 * A TrackInfoCallback that removes dialog 3, fills the activity's track-info fields from the item
 * and the given info, then shows dialog 2.
 */
package com.misadex;

// Shows the track info dialog once the track info has been loaded.
final class TrackInfoLoadedCallback492832 implements TrackInfoCallback {
	final Audio492832 audio;
	final AudioItem item;

	TrackInfoLoadedCallback492832(Audio492832 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetBlink();
		audio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings instead of null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The playlist view is refreshed here after the fields are set, just before dialog 2 is
		// shown.
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
