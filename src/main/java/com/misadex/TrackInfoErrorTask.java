package com.misadex;

import android.widget.Toast;

// Dismisses the progress dialog and reports that the track info could not be retrieved.
final class TrackInfoErrorTask implements Runnable {
	final Audio492832 audio;

	TrackInfoErrorTask(Audio492832 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Only dialog 3 is removed. No trackInfo field is changed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
