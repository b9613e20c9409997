/*
 * Relays one UrlMetadataTask outcome for a single AudioItem to its Audio492836 screen. On failure
 * the task calls onError before onResult(null), so lastBadHtml is set before showStreamInfo
 * receives the null result.
 */
package com.misadex;

final class TrackInfoResultListener492836
    implements UrlMetadataTask.ResultListener
{

    final Audio492836 this$0;
    final AudioItem val$item;

    TrackInfoResultListener492836(Audio492836 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        this$0.showStreamInfo(val$item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
