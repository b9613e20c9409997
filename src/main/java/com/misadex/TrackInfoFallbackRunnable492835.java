package com.misadex;

/**
 * Shows dialog 2 with only the title and description, since there is no track info.
 */
final class TrackInfoFallbackRunnable492835 implements Runnable
{
	final Audio492835 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable492835(Audio492835 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		/* dialog 3: preparing */
		audio.removeDialog(3);
		audio.stopTitleBlink();
		// The spinner is hidden before the fields are set, unlike the callback path.
		audio.refreshPlaylistView();
		
		/* show dialog with fallback track info */
		audio.trackInfoTitle = item.title; 

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		/* dialog 2: track info */
		audio.showDialog(2);
	}
};
