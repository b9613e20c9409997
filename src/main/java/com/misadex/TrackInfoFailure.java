/*
 * When run, closes dialog 3 on the activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
	final Audio492818	activity;

	TrackInfoFailure(Audio492818 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
