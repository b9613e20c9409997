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
		// Shows only the title and description. The other fields are cleared so values from the
		// last track do not remain.
		audio.removeDialog(3);
		audio.dismissTrackInfoDelay();
		audio.removeShownDialogs();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
