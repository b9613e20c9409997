/*
 * Opens the track info dialog using only the item's own title and description, and clears the
 * artist, album, year and shoutcast fields.
 */
package com.misadex;

final class TrackInfoFallback implements Runnable
{
	final Audio492818	activity;
	final AudioItem item;

	TrackInfoFallback(Audio492818 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.bindPlaylistList();
		// The fields are set before showDialog(2), so the dialog is built from this item's values.
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;

		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;
		// track info dialog
		this.activity.showDialog(2);
	}
}
