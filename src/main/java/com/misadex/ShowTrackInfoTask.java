/*
 * A Runnable that, when run, removes dialog 3 and calls resetBlink and refreshPlaylistView on the
 * activity, then sets its track-info fields.
 */
package com.misadex;

// Shows the track info dialog with only the item's title and description.
final class ShowTrackInfoTask implements Runnable {
	final Audio492832 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio492832 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetBlink();
		audio.refreshPlaylistView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset goes back to zero, and every field is set before showDialog(2) runs
		// last.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
