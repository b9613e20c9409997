/*
 * Removes dialog 3 from the given activity and shows a toast saying track info could not be
 * fetched.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
final Audio492785 activity;

TrackInfoErrorRunnable(Audio492785 activity)
{
    this.activity = activity;
}

@Override
public final void run()
{
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
}
}
