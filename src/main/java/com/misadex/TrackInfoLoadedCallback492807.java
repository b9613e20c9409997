/*
 * Receives fetched track info and copies it into the activity's track-info fields, then refreshes
 * the playlist adapter and shows dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492807 implements TrackInfoCallback {
	final Audio492807 audio;
	final AudioItem item;

	TrackInfoLoadedCallback492807(Audio492807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings instead.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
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
