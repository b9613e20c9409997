/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast left empty.
 */
package com.misadex;

final class TrackInfoDialogRunnable implements Runnable {
	final Audio492807 audio;
	final AudioItem item;

	TrackInfoDialogRunnable(Audio492807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.refreshPlaylistAdapter();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Scroll resets to zero so each shown track starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
