package com.misadex;

/**
 * Shows dialog 2 with only the title and URL, since there is no track info.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio492835 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio492835 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		/* dialog 3: preparing */
		audio.removeDialog(3);
		audio.stopPreparing();
		// The spinner is hidden before the fields are set, unlike the callback path.
		audio.hideSpinner();
		
		/* show dialog with fallback track info */
		audio.dialogTitle = item.title; 

		audio.dialogArtist = "";
		audio.dialogAlbum = "";
		audio.dialogGenre = "";

		audio.dialogComment = "";
		audio.dialogUrl = item.url;

		audio.setAlbumArt();
		audio.trackInfoReady = true;
		/* dialog 2: track info */
		audio.showDialog(2);
	}
};
