package com.misadex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL actions one at a time on the IntentService worker thread.
 * CANCEL is also acted on at once in onStartCommand. The status is kept in shared preferences so
 * static callers can read it without an instance.
 */
public class Audio492798_PlaylistManager extends IntentService {
	/*
	 * Reads and writes the playlist file.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/*
	 * Expands the current playlist with the tracks from the resources.
	 */
	private volatile Playlist.Builder playlistExpander;

	/*
	 * The current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Whether the loading or expanding of the playlist has been cancelled.
	 */
	private volatile boolean cancelled;

	/*
	 * Used to broadcast the results.
	 */
	private LocalBroadcastManager broadcaster;

	/*
	 * The prefix to use for creating Intent action names.
	 */
	public static String getActionPrefix() { return "com.misadex.Audio492798.PlaylistManager."; }

	/*
	 * The loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * Loads the playlist from the specified file.  Returns null if it could not be
	 * loaded, if the loading was cancelled or if the file is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			return result;

		try {
			// Taken before the load, so time spent reading the file does not count towards the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);

			// Check the loading has not been cancelled.
			if (playlistStore.isCancelled())
				return result;

			if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}

			long playlistAge = now - playlistStore.timestamp;
			// A maxAgeMillis of 0 or less turns the age check off. A negative age (saved time
			// later than now) counts as stale. For example, with a one-day limit, a file saved 25
			// hours ago gives STALE.
			if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			// Convert to a Playlist object.
			result = playlistStore.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends its PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/*
	 * Returns whether currently loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Returns whether currently expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Returns whether currently saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio492798_PlaylistManager.class);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so a file of any age is loaded.
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	public Audio492798_PlaylistManager() {
		super("Audio492798_PlaylistManager");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Used to send the local broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent would only see this intent after the running
			// LOAD or EXPAND finished. Once set, cancelled stays true for this service instance.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		/*
		 * The playlist file is not cancelled while the playlist is being saved.
		 */
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isStarted() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/*
	 * Returns the status of this service.  If there is no status stored, return
	 * PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot. It must match
		// setStatus. valueOf throws if the stored name is no longer a PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/*
	 * Sets the status of this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}

	/*
	 * Broadcasts that an error has occurred.  For example, if the loading or expanding
	 * has been cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends the current status field, so callers must call setStatus before this.
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Broadcasts the Intent to receivers in this app.
		localIntent.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Returns the current playlist.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Run the playlist loading in the separate intent service thread.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms.
				long maxAgeMillis = intent.getLongExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				// A missing or empty filename fails before any file is opened.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Don't report the loaded playlist if the loading or expanding was cancelled.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// Send the broadcast that the playlist was not loaded.
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, so receivers can tell STALE,
					// NOT_FOUND and ERROR_LOADING apart.
					localIntent.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(localIntent);
					return;
				}

				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The field is static, so the playlist outlives this service instance and is
					// shared with getPlaylist.
					currentPlaylist = playlist;
					localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Keeps the playlist from before expansion. AudioService receives this one, while
				// the broadcast carries the expanded playlist's id.
				final Playlist source = playlist;
				String playlistId = playlist.id;
				// Callers must supply all four resource ids. 0 is not a valid id, and
				// getStringArray throws for it.
				int filesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Fetch the information about the files.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[]
							files = resources.getStringArray(filesResId),
							titles = resources.getStringArray(titlesResId),
							descriptions = resources.getStringArray(descriptionsResId),
							trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.name = playlist.name;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else playlist = null;
					}
					else playlist = null;
				}

				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the playlist that was expanded to AudioService.
					AudioService.onPlaylistExpanded(source);

					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// Saving runs after the broadcast and moves the status through SAVING to SAVED
					// or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// While the status is SAVING, onDestroy leaves the playlist file running.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing required here, done in onStartCommand.
			}
		}
	}

	/*
	 * Saves the specified playlist to storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Status is set before broadcastError because the broadcast reads it.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;

		try {
			playlistStore.save(this, filename);

			// The playlist has been saved.
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Broadcasts the Intent to receivers in this app.
			localIntent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(localIntent);

		} catch (IOException ex) {
			// An error occurred saving the playlist.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
