/*
 * Receives the result of a metadata fetch for one track and hands it to the activity, or keeps
 * certain failed response bodies on the activity.
 */
package com.misadex;

final class TrackFetchListener implements UrlMetadataTask.ResultListener
{
	final Audio492818	activity;
	final AudioItem			item;

	TrackFetchListener(Audio492818 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		this.activity.showStreamInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String responseBody, int statusCode)
	{
		// Only status codes -3 and -1 store the response body in lastBadHtml; every other error is
		// dropped.
		switch (statusCode)
		{
			case -3:
			case -1:
				this.activity.lastBadHtml = responseBody;
				break;
		}
	}
}
