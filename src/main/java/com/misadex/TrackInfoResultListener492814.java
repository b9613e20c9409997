/*
 * Passes the outcome of a URL metadata lookup for one item to audio.
 */
package com.misadex;

final class TrackInfoResultListener492814 implements UrlMetadataTask.ResultListener {
	final Audio492814 audio;
	final AudioItem item;
	
	TrackInfoResultListener492814(Audio492814 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(StreamInfo dataStream) {
        audio.showTrackInfo(item, dataStream);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is ignored,
        // and no error is shown.
        switch (responseCode) {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;

        default:
        }

    }
}
