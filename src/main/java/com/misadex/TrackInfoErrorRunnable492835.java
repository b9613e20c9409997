/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492835 implements Runnable 
{
	final Audio492835 audio;

	TrackInfoErrorRunnable492835(Audio492835 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		/* dialog 3: preparing */
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
};
