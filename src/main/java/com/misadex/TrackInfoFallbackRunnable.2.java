package com.misadex;

final class TrackInfoFallbackRunnable implements Runnable {
  final Audio492823 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio492823 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Uses the playlist item alone. Artist, album, year and shoutcast are cleared so values from
    // an earlier track do not remain.
    activity.removeDialog(3);
    activity.showProgressDialog();
    activity.dismissProgressDialog();

    // use whatever info we have in the playlist for fields on the dialog
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.setDialogSelectionToCurrentTrack();
    activity.showingTrackInfo = true;

    activity.showDialog(2);
  }
}
