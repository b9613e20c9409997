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

// expanding files from a playlist template

// "Audio492823.PlaylistManager.broadcast" intent broadcasts:
//    {ERROR | PLAYLIST_LOADED | PLAYLIST_NOT_LOADED | PLAYLIST_EXPANDED | PLAYLIST_SAVED}


// "Audio492823.PlaylistManager.action" intent actions:
//    {CANCEL | EXPAND | LOAD | SAVE}


public class Audio492823_PlaylistManager extends IntentService {

	// Sends the service's local broadcasts.
	private LocalBroadcastManager mBroadcastManager;

	// Set once a cancel request has arrived.
	private volatile boolean mCancelled;

	// Current status of the custom IntentService
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	// For reading and parsing a playlist file
	private volatile Playlist.PlaylistLoader mLoader;

	// For expanding the loaded playlist template 
	private volatile Playlist.Builder mExpander;

	// The currently loaded playlist
	private static Playlist mLoadedPlaylist;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio492823_PlaylistManager() {
		super("Audio492823_PlaylistManager");
	}

	// Shared preferences file holding the status
	private static final String PREFS_NAME = "com.misadex.Audio492823.PlaylistManager";
	private static final String ACTION_PREFIX = "com.misadex.Audio492823.PlaylistManager.";

	// Service actions
	private static final String ACTION_LOAD = "com.misadex.Audio492823.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.misadex.Audio492823.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.misadex.Audio492823.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.misadex.Audio492823.PlaylistManager.action.CANCEL";

	// Service broadcasts
	private static final String BROADCAST_ERROR = "com.misadex.Audio492823.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.misadex.Audio492823.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Service extras
	// Loading
	private static final String EXTRA_FILENAME = "com.misadex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expanding
	private static final String EXTRA_FILES_RES_ID = "com.misadex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.misadex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preference key of the stored status
	private static final String STATUS = "STATUS";

	// Possible service broadcast extras
	private static final String EXTRA_PLAYLIST_ID = "com.misadex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.misadex.PlaylistManager.extra.STATUS";

	// Build a load intent
	static Intent buildLoadIntent(Context context, String filename) {
		Intent load_intent = new Intent(ACTION_LOAD, null, context,
			Audio492823_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check in loadPlaylist off. Without this extra,
		// onHandleIntent falls back to a 24-hour limit.
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load_intent;
	}

	// Load a playlist from the saved file.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Publish the loader so that it can be cancelled.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Stored in the field so that onStartCommand and onDestroy, on the main thread, can mark
		// this loader CANCELLED while it reads.
		mLoader = loader;
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus status;
			try {
				long now = System.currentTimeMillis();

				// Open the playlist file.
				loader.load(this, filename);

				// If the load was cancelled, then bail, retaining the current status.
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// A file dated in the future (negative age) also counts as stale. Example: a limit
				// of 86,400,000 ms with a file modified 25 h ago gives an age of 90,000,000 ms,
				// which is STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	// Read the current status from shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		// The stored string must match a PlaylistStatus constant name. Renaming a constant makes
		// valueOf throw for values already saved.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Replace the currently loaded playlist.
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance and is shared by every intent
		// handled in the process.
		mLoadedPlaylist = playlist;
	}

	// --- Service lifestyle methods ----------------------------------------------------------------------------------------- 

	@Override
	public void onCreate() {
		super.onCreate(); 
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel any running loader or expander
	@Override 
	public void onDestroy() {
		// Cancel the loading thread unless a save is in progress
		if (mStatus != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader loader = mLoader;
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the expander thread
		Playlist.Builder expander = mExpander; 
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	// Load, expand or save the playlist in the background.
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Switch the status to loading and reload the playlist into memory. This service
				// stores the loaded playlist. 
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 hr expiry by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// Skip the load if no filename is provided.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Bail out if cancelled and broadcast the cancellation.
				if (mCancelled || (mLoader != null && mLoader.isCancelled())
					|| (mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On success this also stores the playlist as mLoadedPlaylist. On failure it
				// broadcasts NOT_LOADED with the current status.
				broadcastLoadedPlaylist(filename, playlist);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist templatePlaylist = mLoadedPlaylist;
				if (templatePlaylist != null) {
					// Captured before expansion, so that error broadcasts name the template.
					String playlistID = templatePlaylist.id; // Will be different from the ID after expansion

					// All four resource ids must be supplied. getStringArray throws
					// Resources.NotFoundException for the default of 0.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) filename passes this check. savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypeCodes = null;

					if (!mCancelled) {
						if (templatePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								mExpander = new Playlist.Builder(templatePlaylist.id,
									templatePlaylist.name);
								if (mExpander != null) {
									files = resources.getStringArray(filesID);
									titles = resources.getStringArray(titlesID);
									descriptions = resources.getStringArray(descriptionsID);
									trackTypeCodes = resources.getStringArray(trackTypesID);

									// Carry the metadata over from the playlist template.
									mExpander.description = templatePlaylist.description;
									mExpander.artwork = templatePlaylist.artwork;
									mExpander.category = templatePlaylist.category;
									mExpander.language = templatePlaylist.language;

									playlist =
										mExpander.addTracks(files, titles, descriptions, trackTypeCodes).
											build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}

					// If the expander was cancelled, bail out and broadcast the cancellation.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the template, not the expanded playlist.
						AudioService.onPlaylistExpanded(templatePlaylist);

						if (playlist != null) {
							// This replaces mLoadedPlaylist with the expanded playlist, so a later
							// EXPAND starts from it rather than from the template.
							broadcastExpandedPlaylist(playlist);
						}
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast has been sent.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses whatever mLoadedPlaylist holds at this point. If it is null, the result is
				// ERROR_SAVING.
				savePlaylist(mLoadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	// Set the cancelled flag and cancel the parser.
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Immediately cancel the thread if cancelled  
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy with earlier work.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never cleared, so every later intent handled by this instance sees the
				// cancellation.
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId); 
	}

	// --- Helper methods  ----------------------------------------------------------------------------------------- 

	// Write the playlist to the given file. Broadcast the file name.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces mLoader, so a cancel during the save targets the loader doing the saving.
			// onDestroy leaves it alone while the status is SAVING.
			mLoader = new Playlist.PlaylistLoader(playlist);

			if (mLoader != null) {
				try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Write the status to preferences.
	private void setStatus(PlaylistStatus status) {
		this.mStatus = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status at once.
				editor.commit();
			}
		}
	}

	// Broadcast all errors.
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held at the time of the call, so setStatus must run before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename); 
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		mBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return mLoadedPlaylist;
	}

	// --- Status broadcast methods ---

	// Broadcast when the loaded playlist template is successfully expanded.
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the loaded playlist before its id is broadcast.
			mLoadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
			mBroadcastManager.sendBroadcast(broadcast);
		}
	}

	// Broadcast whether the playlist was loaded.
	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored only when the load succeeded. A failed load keeps the previous playlist.
			mLoadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
			mBroadcastManager.sendBroadcast(broadcast);
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, mStatus.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			mBroadcastManager.sendBroadcast(broadcast);
		}
	}

	// --- Status predicates ---

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These predicates read the persisted status, not mStatus, so they work without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
