/*
 * Removes dialog 3 from the Audio492836 activity this$0 and shows a toast saying the track info
 * could not be retrieved.
 */
package com.misadex;

import android.widget.Toast;

final class TrackInfoErrorRunnable492836
    implements Runnable
{

    final Audio492836 this$0;

    TrackInfoErrorRunnable492836(Audio492836 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
