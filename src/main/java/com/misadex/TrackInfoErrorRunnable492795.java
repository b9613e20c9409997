/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492795 implements Runnable {
    final Audio492795 owner;

    TrackInfoErrorRunnable492795(Audio492795 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
