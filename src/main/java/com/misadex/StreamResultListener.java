package com.misadex;

// Passes loaded stream info on, and remembers the html of certain failures.
final class StreamResultListener implements UrlMetadataTask.ResultListener {
	final Audio492832 audio;
	final AudioItem item;

	StreamResultListener(Audio492832 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
			// Only reasons -3 and -1 keep the html. Any other reason is dropped.
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
