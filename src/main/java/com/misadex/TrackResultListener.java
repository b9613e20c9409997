/*
 * Passes a metadata result for the item to the activity's showTrackInfo.
 */
package com.misadex;

final class TrackResultListener implements UrlMetadataTask.ResultListener {
	final Audio492807 audio;
	final AudioItem item;

	TrackResultListener(Audio492807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
		}
	}
}
