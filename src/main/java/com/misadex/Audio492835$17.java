package com.misadex;

/**
 * Fills every dialog field, using empty strings if there is no track, before dialog 2 is shown.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio492835 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio492835 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		/* dialog 3: preparing */
		audio.removeDialog(3);
		// The preparing state is cleared first, so only dialog 2 stays up.
		audio.stopPreparing();

		audio.dialogTitle = item.title; 

		if (track != null)
		{
			audio.dialogArtist = track.artist;
			audio.dialogAlbum = track.album; 
			audio.dialogGenre = track.genre;
		} else
		{
			audio.dialogArtist = "";
			audio.dialogAlbum = "";
			audio.dialogGenre = "";
		}

		audio.dialogComment = "";
		audio.dialogUrl = item.url;

		audio.setAlbumArt();
		audio.trackInfoReady = true;
		audio.hideSpinner();
		/* dialog 2: track info */
		audio.showDialog(2);
	}
};
