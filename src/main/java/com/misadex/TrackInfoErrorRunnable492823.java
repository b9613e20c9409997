/*
 * On the UI thread, removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492823 implements Runnable {
  final Audio492823 activity;

  TrackInfoErrorRunnable492823(Audio492823 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);

    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
