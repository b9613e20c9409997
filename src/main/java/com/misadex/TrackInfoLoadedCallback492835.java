/*
 * Receives loaded track info, closes dialog 3, stops the title blink and fills the activity's
 * track-info fields from the item and track. It then resets the scroll, refreshes the list and
 * shows dialog 2.
 */
package com.misadex;

final class TrackInfoLoadedCallback492835 implements TrackInfoCallback
{
	final Audio492835 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback492835(Audio492835 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		/* dialog 3: preparing */
		audio.removeDialog(3);
		audio.stopTitleBlink();

		audio.trackInfoTitle = item.title; 

		// A null track still opens dialog 2, just with empty artist, album and year.
		if (track != null)
		{
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album; 
			audio.trackInfoYear = track.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		/* dialog 2: track info */
		audio.showDialog(2);
	}
};
