/*
 * Passes stream metadata results to the activity for display and keeps the raw text of failed
 * lookups.
 */
package com.misadex;

final class TrackInfoResultListener492908
    implements UrlMetadataTask.ResultListener
{
	final Audio492908 activity;
    final AudioItem item;
    
    TrackInfoResultListener492908(Audio492908 audio, AudioItem item)
    {
    	this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String result, int state)
    {
    	// Only states -3 and -1 keep the result text. Any other state is ignored.
    	switch (state) {
    	case -3:
    		activity.lastBadHtml = result;
    	    break;
    	
    	case -1:
    		activity.lastBadHtml = result;
    	    break;
    	}
    }
}
