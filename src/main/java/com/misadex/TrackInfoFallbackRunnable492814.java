/*
 * Fills the track-info fields on audio from the item's title and description alone, with artist,
 * album, year and shoutcast left empty, then closes dialog 3 and shows dialog 2.
 */
package com.misadex;

final class TrackInfoFallbackRunnable492814 implements Runnable {
	final Audio492814 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable492814(Audio492814 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);

		// Here the list is refreshed before the fields are filled.
		audio.refreshPlaylistAdapter();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Dialog 2 is shown only after every field above has been set.
		audio.showDialog(2);
	}
	
}
