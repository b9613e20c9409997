/*
 * Passes the result of a UrlMetadataTask to the activity's showTrackInfo for the given item.
 */
package com.misadex;

final class TrackUrlResultListener implements UrlMetadataTask.ResultListener {
  final Audio492823 activity;
  final AudioItem item;

  TrackUrlResultListener(Audio492823 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo track_info) {
    activity.showTrackInfo(item, track_info);
  }

  @Override
  public final void onError(String trackHtmlResult, int singleOrMultiple) {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
    if (singleOrMultiple == -3 || singleOrMultiple == -1) {
      activity.lastBadHtml = trackHtmlResult;
    }
  }

}
