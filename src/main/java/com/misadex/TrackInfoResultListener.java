package com.misadex;

/**
 * Forwards loader results for one item to the activity. Errors with codes other than -1 and -3 are
 * ignored.
 */
final class TrackInfoResultListener implements UrlMetadataTask.ResultListener
{
final Audio492785 activity;
final AudioItem item;

TrackInfoResultListener(Audio492785 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}

@Override
public final void onResult(StreamInfo streaminfo)
{
    activity.showTrackInfo(item, streaminfo);
}

@Override
public final void onError(String html, int code)
{
    // only for these error codes is the stream's URL kept, so that it is not fetched again
    switch (code)
    {
    case -1:
    case -3:
        activity.lastBadHtml = item.url;
        break;
    }
}
}
