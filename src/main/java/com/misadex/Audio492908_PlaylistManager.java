/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a field
 * and to SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read
 * progress from any Context. The loaded or expanded playlist is kept in a static field that
 * outlives any one service instance. Cancel requests are caught in onStartCommand on the main
 * thread, where they set flags that the worker thread's job checks after its load or build
 * returns.
 */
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

public class Audio492908_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file that holds the persisted status; getPrefix adds a
	 * trailing dot to it.
	 */
	private static final String PREFS_FILE = "com.misadex.Audio492908.PlaylistManager";
	private static final String SHARED_STATUS_KEY = "STATUS";
	
	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.misadex.Audio492908.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.misadex.Audio492908.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.misadex.Audio492908.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.misadex.Audio492908.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app get
	 * them.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.misadex.Audio492908.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.misadex.Audio492908.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by the request intents and the result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.misadex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.misadex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.misadex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.misadex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.misadex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public static String getPrefix()
	{
		return PREFS_FILE + ".";
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.Builder playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, in onStartCommand, and nothing in this class clears it, so every
	 * later load or expand in the same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it persists across service instances and is what the expand and save actions work
	 * on.
	 */
	private static Playlist currentPlaylist;
	
	public Audio492908_PlaylistManager()
	{
	    super("Audio492908_PlaylistManager");
	    this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist, so any readable file
	 * loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio492908_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns null on every outcome other than a fresh read, leaving the reason in status; after a
	 * cancel the status stays LOADING, and the caller then reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null)
		{
			try
			{
				long startTS = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A failure caused by cancellation is not recorded as an error here.
				if (this.playlistFile.hasFailed() && !this.playlistFile.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
				{
					// Age is measured from when the load started. With maxAge 86400000 and a file
					// stamped two days earlier, age is 172800000 and the result is STALE; a
					// timestamp later than the start gives a negative age, which also counts as
					// stale.
					long age = startTS - playlistFile.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge )))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(SHARED_STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(sp.getString(SHARED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Null or empty input skips the loader and only reports ERROR_SAVING, with the error broadcast
	 * carrying whatever filename was passed, which may be null.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory field first because broadcastError and the not-loaded broadcast read
	 * status, so callers must set it before sending.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(SHARED_STATUS_KEY, newStatus.name());
				// commit writes synchronously, unlike apply, so the new status is on disk before
				// the next step runs.
				spe.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so receivers learn which failure or
	 * cancellation happened from EXTRA_STATUS.
	 */
	private void broadcastError(String playlistFilename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(Audio492908_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expand counts as both loading and saving, so isLoading and isSaving both return true
	 * while one runs.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left alone while status is SAVING so the file write can finish;
	 * other loads and saves are marked cancelled and any running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				String filename;
				long maxAge;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the intent has no max age the default of one day applies; createLoadIntent
				// always passes 0 instead.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a playlist that did load is still dropped and
					// reported as cancelled if a cancel arrived meanwhile.
					if (cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent loadIntent = new Intent();
						if (playlist != null)
						{
							loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else
					{
						Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared static playlist, so a load must have set
				// currentPlaylist earlier; otherwise the result is ERROR_EXPANDING with no ids
				// attached.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					String playlistID = playlist.id;
					int urlResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean writeAfterExpanding = false;
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes this test, so saving can be
					// requested and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename))
					{
						writeAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The new builder keeps the source's id and name and copies its
								// description, artwork, author and category, then adds tracks from
								// four string arrays taken from the extras' resource ids, which
								// default to 0.
								this.playlistExpander =
										new Playlist.Builder(playlist.id, playlist.name);
								if (playlistExpander != null)
								{
									String[] fileNames = resources.getStringArray(urlResourceID);
									String[] titles = resources.getStringArray(titleResourceID);
									String[] descriptions = resources.getStringArray(descriptionResourceID);
									String[] trackTypes = resources.getStringArray(trackTypeResourceID);
									Playlist.Builder expander = this.playlistExpander;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist =
											expander.
											addTracks(fileNames, titles, descriptions, trackTypes).
											build();
								}
							}
						}
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent expandIntent = new Intent();
						if (expandedPlaylist != null)
						{
							expandIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the optional
							// save, so a later SAVE action writes the expanded version.
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
						// and the saved broadcast follows the expanded one.
						if (writeAfterExpanding)
						{
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever currentPlaylist holds at the time, so a SAVE with no playlist
				// loaded ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int result;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Marks all three cancellation signals that onHandleIntent checks, then stops the
				// service, which runs onDestroy's cleanup.
				this.cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
		// ignores it when it arrives.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
