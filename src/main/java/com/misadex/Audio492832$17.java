package com.misadex;

// Shows the track info dialog once the track info has been loaded.
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio492832 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio492832 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio492832.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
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

		Audio492832.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio492832.access$5500(audio);
		// showDialog(2) comes last, after every trackInfo field has been assigned.
		audio.showDialog(2);
	}
}
