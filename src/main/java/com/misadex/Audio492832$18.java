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
		Audio492832.access$5300(audio);
		Audio492832.access$5500(audio);
		audio.trackInfoTitle = item.title;
		// No lookup is made here, so these fields are always blank.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio492832.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
