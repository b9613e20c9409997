/*
 * Closes dialog 3 and reports in a toast that the track info could not be obtained.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492908
    implements Runnable
{

    final Audio492908 activity;

    TrackInfoErrorRunnable492908(Audio492908 audio)
    {
    	activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
