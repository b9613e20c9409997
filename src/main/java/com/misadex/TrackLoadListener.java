/*
 * Handles a URL metadata lookup. A result goes to showTrackInfo together with the item, and only
 * two error codes keep the HTML response.
 */
package com.misadex;

final class TrackLoadListener implements UrlMetadataTask.ResultListener
{
	final Audio492835 	audio;
	final AudioItem item;

	TrackLoadListener(
			final Audio492835 audio_, 
			final AudioItem 	item) 
	{
		this.audio = audio_;
		this.item = item;		
	}

	@Override
	public final void onResult(final StreamInfo info) 
	{
		audio.showTrackInfo(item, info);						
	}

	@Override
	public final void onError(final String htmlResponse, 
			final int statusCode)
	{
		/* only these two codes keep the response */
		if (statusCode == -3 
				|| (statusCode == -1))
		{
			// lastBadHtml keeps only the most recent matching response; any other code is ignored.
			audio.lastBadHtml = htmlResponse;
			return;
		}
	}
}
