package com.misadex;

final class TrackInfoLoadedCallback implements TrackMetadataListener {
  final Audio492823 activity;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio492823 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata meta_data) {
    // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
    activity.removeDialog(3);

    activity.showProgressDialog();

    activity.trackInfoTitle = item.title;
    // Null metadata leaves empty strings rather than nulls. The shoutcast field is always cleared.
    if (meta_data != null) {
      activity.trackInfoArtist = meta_data.artist;
      activity.trackInfoAlbum = meta_data.album;
      activity.trackInfoYear = meta_data.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.setDialogSelectionToCurrentTrack();
    activity.showingTrackInfo = true;

    activity.dismissProgressDialog();

    activity.showDialog(2);
  }
}
