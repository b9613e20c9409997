/*
 * Closes dialog 3 and shows a long toast that the track info is unavailable; no trackInfo field
 * changes.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492814 implements Runnable {
	final Audio492814 audio;

	TrackInfoErrorRunnable492814(Audio492814 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
