/*
 * Removes dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio492807 audio;

	TrackInfoFailedRunnable(Audio492807 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
