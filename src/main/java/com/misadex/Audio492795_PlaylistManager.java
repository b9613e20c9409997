package com.misadex;

import android.annotation.SuppressLint;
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
 * Helper service to manage the loading, expanding and saving of playlist(s).
 * IMPORTANT: stopping this service will have the following effects on running operations:
 * - loading: result will NOT be broadcast.
 * - expanding: result will NOT be broadcast.
 * - saving: result will be broadcast upon save completion.
 */
public class Audio492795_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; it is replaced only after an uncancelled load,
	 * a successful expand, or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread. Change it only through setStatus so the
	 * stored copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// note that initially we indeed don't know playlist's status (i.e. fresh or stale?).
	private volatile Playlist.PlaylistLoader loader;					// used for loading
	private volatile Playlist.Builder expander;							// used for expanding
	/**
	 * Set only by CANCEL and never cleared, so every later intent handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio492795_PlaylistManager() {
		super("Audio492795_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, so a saved playlist of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String relativePath) {
		Intent intent = new Intent("com.misadex.Audio492795.PlaylistManager.action.LOAD", null, context, Audio492795_PlaylistManager.class);
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", relativePath);
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String relativePath, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Replaced on every load; onStartCommand and onDestroy cancel through this field.
		loader = new Playlist.PlaylistLoader();	// keep a reference (for cancellation)
		if (loader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, relativePath);
				// If the header read is cancelled, null is returned and status stays LOADING; if it
				// fails, status becomes ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: a playlist saved 3,600,000 ms before currentTimeMillisecs has
						// an age of 3,600,000, which is within a max age of 86,400,000, so it is
						// loaded as FRESH.
						long ageMillisecs = currentTimeMillisecs - loader.timestamp;	// we have just read the timestamp.
						// A timestamp later than now gives a negative age, which counts as STALE
						// unless the check is off.
						if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {	// check validity
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	/**
	 * Reads the persisted copy, so it answers even when no instance is running and reflects the
	 * last status set by any instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	// default value!
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.misadex.Audio492795.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.misadex.Audio492795.PlaylistManager.";
	}

	/*package private*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String relativePath) {
		if (playlist != null) {
			if (relativePath != null && !"".equals(relativePath)) {
				setStatus(PlaylistStatus.SAVING);
				// The loader field is reused for saving; onDestroy does not cancel it while status
				// is SAVING, so a save runs to completion.
				loader = new Playlist.PlaylistLoader(playlist);	// keep a reference (for saving)
				if (loader != null) {
					try {
						loader.save(this, relativePath);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", relativePath);
						broadcastManager.sendBroadcast(broadcast);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
				else {
					return;
				}
			}
		}
		// Reached for a null playlist, a null or empty path, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// now notify client(s). Recipient of this broadcast will know that something goes wrong.
		broadcastError(relativePath, null);
	}

	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus status) {
		// The field is set first, then the stored copy; readStatus sees the new value once commit
		// returns.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.misadex.Audio492795.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit(); // NOTE: commit() is synchronous, apply() is asynchronous! Consider changing!
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.misadex.Audio492795.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller set just before, which is how receivers tell failure kinds
		// apart.
		broadcast.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());	// ALWAYS put extra status (for disambiguation)
		if (filename != null) {
			broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);	// put extra filename (in case of load/save operation failure)
		}
		if (playlistId != null) {
			broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlistId);	// put extra playlist id (in case of expanding operation failure)
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {	
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {	// we're not saving
			if (loader != null) {	// we may be loading
				// if we're really loading: cancel loading
				if (loader.isStarted() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {	// we're really expanding: cancel expanding
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.misadex.Audio492795.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);	
				String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
				// An absent extra means one day (86,400,000 ms); createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander may be left over from an earlier EXPAND on this instance and
					// can still mark this load as cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							//playlist has been successfully loaded. notify clients
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							//playlist hasn't been loaded. notify clients
							Intent broadcast = new Intent();
							broadcast.setAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// One of STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the header
							// read was cancelled.
							broadcast.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());	// there's status info!
							broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);									
						}
					}
					else {
						// Overwrites any status that loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// now notify client(s). Recipient of this broadcast will know something goes wrong.
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// now notify client(s). Recipient of this broadcast will know something goes wrong.
					broadcastError(filename, null);
				}
			}
			else if ("com.misadex.Audio492795.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// A local copy, so a change to currentPlaylist during the build does not affect
				// this expansion.
				Playlist playlistCopy = currentPlaylist;
				if (playlistCopy != null) {
					playlistId = playlistCopy.id;
					// All four resource ids must be sent; an absent one gives 0, which names no
					// resource, so getStringArray throws Resources.NotFoundException.
					int tracksResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then ends in
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// now notify client(s). Recipient of this broadcast will know something goes wrong.
						broadcastError(null, playlistCopy.id);
						return;
					}
					else if (playlistCopy != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so CANCEL or onDestroy can stop the build. Metadata
							// comes from the current playlist and tracks come from the four
							// arrays.
							expander = new Playlist.Builder(playlistCopy.id, playlistCopy.name);
							if (expander != null) {
								String[] files = resources.getStringArray(tracksResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.description = playlistCopy.description;
								expander.author = playlistCopy.author;
								expander.artwork = playlistCopy.artwork;
								expander.category = playlistCopy.category;
								playlist = expander.addTracks(files, titles, descriptions, types).build();					
							}
						}
					}
					// A cancellation during the build wins, and currentPlaylist keeps the
					// unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// now notify client(s). Recipient of this broadcast will know that something goes wrong.
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets playlistCopy, the playlist before expansion;
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlistCopy);
						// most importantly, notify client(s)
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.misadex.Audio492795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the PLAYLIST_EXPANDED broadcast, so status moves to
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							// now actually save playlist to file
							savePlaylist(playlist, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// now notify client(s). Recipient of this broadcast will know that something goes wrong.
					broadcastError(null, playlistId);
				}
				else {	// there is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// now notify client(s). Recipient of this broadcast will know that something goes wrong.
					broadcastError(null, playlistId);
				}
			}
			else if ("com.misadex.Audio492795.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist so onDestroy already leaves the loader running. A null
				// currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);						
			}
			else if ("com.misadex.Audio492795.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing: cancellation is handled in onStartCommand().
			}	
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs one intent at a time and
			// would reach CANCEL only after the running one finished.
			if ("com.misadex.Audio492795.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;	// stop loader/expander if any
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels again.
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued like any intent; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
