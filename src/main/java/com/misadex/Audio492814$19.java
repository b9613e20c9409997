package com.misadex;

import android.widget.Toast;

final class Audio492814$19 implements Runnable {
	final Audio492814 audio;

	Audio492814$19(Audio492814 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
