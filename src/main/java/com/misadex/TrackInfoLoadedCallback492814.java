/*
 * Callback run when track info for one item is ready. It closes dialog 3, fills the track-info
 * fields on audio from the item and from the received artist, album and year, refreshes the
 * playlist list and shows dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492814 implements TrackInfoCallback {
	final Audio492814 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback492814(Audio492814 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before new values are set.
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings for artist, album and year rather than nulls.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.refreshPlaylistAdapter();
		audio.showDialog(2);
	}
	
}
