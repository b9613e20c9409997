/*
 * Passes a stream-metadata result to the owner's showTrackInfo; errors produce no display.
 */
package com.misadex;

final class TrackInfoResultListener492798 implements UrlMetadataTask.ResultListener {
	final Audio492798 owner;
	final AudioItem track;
	
	TrackInfoResultListener492798(Audio492798 activity, AudioItem item) {
		owner = activity;
		track = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		owner.showTrackInfo(track, info);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
		if ((responseCode == -3) || (responseCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
