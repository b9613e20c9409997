package com.misadex;

import android.widget.Toast;

final class Audio492908$19
    implements Runnable
{

    final Audio492908 activity;

    Audio492908$19(Audio492908 audio)
    {
    	activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
