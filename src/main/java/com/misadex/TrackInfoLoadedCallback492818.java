/*
 * Fills the activity's track info fields from the item and from the fetched TrackInfo, then
 * rebinds the playlist list and opens the track info dialog.
 */
package com.misadex;

final class TrackInfoLoadedCallback492818 implements TrackInfoCallback
{
	final Audio492818	activity;
	final AudioItem			item;

	TrackInfoLoadedCallback492818(Audio492818 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);

		this.activity.stopTimeBlink();

		this.activity.trackInfoTitle = item.title;

		// A null TrackInfo blanks artist, album and year instead of leaving the values from the
		// previous track.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;

		// The scroll position resets to the top, so a new track's text does not open at the old
		// position.
		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;
		this.activity.bindPlaylistList();
		// track info dialog
		this.activity.showDialog(2);
	}
}
