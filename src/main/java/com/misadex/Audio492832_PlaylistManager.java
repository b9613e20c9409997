/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a file with an age
 * check, expanding the last playlist with tracks from string-array resources, and saving it. The
 * jobs record their progress as a status, kept in a field and in private SharedPreferences. The
 * static isLoading, isExpanding and isSaving helpers read that stored status from any context, and
 * outcomes are reported as local broadcasts. The static lastPlaylist links the jobs: load and
 * expand store their result there, while expand and save read it. Cancel requests act in
 * onStartCommand on the main thread, reaching the running loader or expander through volatile
 * fields.
 */
package com.misadex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.misadex.Playlist.Builder;
import com.misadex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492832_PlaylistManager extends IntentService
{
	/* intent actions */
	public static final String ACTION_LOAD = 
			"com.misadex.Audio492832.PlaylistManager.action.LOAD";
	/**
	 * Expands lastPlaylist with four string-array resource ids passed as extras, and optionally
	 * saves the result to EXTRA_FILENAME.
	 */
	public static final String ACTION_EXPAND = 
			"com.misadex.Audio492832.PlaylistManager.action.EXPAND";
	/**
	 * Writes lastPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = 
			"com.misadex.Audio492832.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand when the intent arrives, so it can reach a job already running;
	 * onHandleIntent does nothing with it.
	 */
	public static final String ACTION_CANCEL = 
			"com.misadex.Audio492832.PlaylistManager.action.CANCEL";
	
	/* internal broadcasts */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	/**
	 * Carries EXTRA_STATUS, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.misadex.Audio492832.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the current status name, plus the filename or playlist id when the caller has one.
	 */
	public static final String BROADCAST_ERROR = 
			"com.misadex.Audio492832.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the SharedPreferences file in which setStatus keeps the status under the key
	 * "STATUS".
	 */
	public static final String PREFS_PLAYLIST_STATUS = "com.misadex.Audio492832.PlaylistManager";

	/* intent extra parameters */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = 
			"com.misadex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.misadex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.misadex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Put on the loaded and expanded broadcasts, and on error broadcasts from the expand path.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.misadex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only by the expand action, and only when the filename extra is not the empty
	 * string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	public static final String EXTRA_STATUS = 
			"com.misadex.PlaylistManager.extra.STATUS"; 

	/* last loaded or expanded playlist */
	private static Playlist lastPlaylist;
	
	/* playlist status */	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps it equal to the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* for cancelling */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that the cancel path on the main thread can reach the job running on the
	 * worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile Builder expander;

	public Audio492832_PlaylistManager()
	{
		super("Audio492832_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, since loadPlaylist only compares ages when
	 * maxAge > 0; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, context, Audio492832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the file is missing, stale, unreadable or cancelled. If the header read
	 * fails or is cancelled, the status is set to ERROR_LOADING or CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		/* ensure we can load the playlist */
		loader = new PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The time is taken before the header read, so the age is measured from when the
				// load began.
				long now = System.currentTimeMillis();
				
				/* load header of the playlist file to see when it was created */
				loader.load(this, filename);

				/* check to see if playlist loading was cancelled or failed */
				if (loader.isCancelled() || loader.hasFailed())
				{
					setStatus(loader.isCancelled()
							? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: maxAge 86400000 and a header stamped 25 hours before now gives age
				// 90000000 > maxAge, so STALE; a negative age (timestamp ahead of now) is also
				// treated as stale.
				long age = now - this.loader.timestamp;				
				
				/* check to see how old the playlist is */
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
				{
					/* the playlist header existed but it was too old to use again */
					setStatus(PlaylistStatus.STALE);

					/* return without loading the playlist */ 
					return null;
				}
				
				/* load the whole playlist */
				playlist = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only after the whole playlist has been read without an
				// exception.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass; a missing file is reported as NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need no service instance; it
	 * returns UNKNOWN if nothing was stored, and a stored name must match a PlaylistStatus
	 * constant or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_PLAYLIST_STATUS, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ names use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.misadex.Audio492832.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE actions work on.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		Audio492832_PlaylistManager.lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel arriving now targets this save; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);
					// Returning here skips the error path below, which is reached on bad input or
					// an IOException.
					return;
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
				}					
			} else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is set before each broadcast, so broadcastError's EXTRA_STATUS and getStatus
	 * agree with it; commit writes synchronously, so the value is stored before the caller goes
	 * on.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_PLAYLIST_STATUS, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers must set the status first; null arguments
	 * are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Also reports true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also reports true while the status is EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, so it exists before any intent is handled and before any broadcast
		// is sent.
		broadcaster = LocalBroadcastManager.getInstance(this);			
	}

	/**
	 * While a save is running the loader is not cancelled, so the file write is not cut short; an
	 * expander that is expanding or building is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		/* if we are destroyed during a load or expand, cancel it */
		if (status!= PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isReadingHeader() || loader.isReadingPlaylist()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isExpanding() || expander.isBuilding()))
		{
			expander.cancel();
		}		
			
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before validation, so isLoading is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* default maximum age is one day */
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								86400000L);

				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					// After the load, the cancel flag and the loader and expander states are
					// checked; a cancel overrides whatever status loadPlaylist left and ends in an
					// error broadcast.
					final Playlist playlist = 
							loadPlaylist(filename, maxAge);

					/* check to see if loading was cancelled */
					if (cancelled 
							|| (loader != null) && loader.isCancelled()
							|| (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{							
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
	 							intent1.addCategory(Intent.CATEGORY_DEFAULT);
	 							
	 							/* retain the newly loaded playlist */
	 							lastPlaylist = playlist;

	 							/* tell the receivers which playlist was loaded */
	 							intent1.putExtra(EXTRA_FILENAME, filename);
	 							// Receivers get both the filename and the id of the loaded
	 							// playlist.
	 							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	 							broadcaster.sendBroadcast(intent1);
							}
						} else
						{					
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
 							intent1.addCategory(Intent.CATEGORY_DEFAULT);
 							// The status explains why nothing was loaded.
 							intent1.putExtra(EXTRA_STATUS, status.name());
 							intent1.putExtra(EXTRA_FILENAME, filename);
 							broadcaster.sendBroadcast(intent1);
 							return;
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{								
				// EXPANDING is stored first, so isLoading and isSaving are both true for the
				// duration.
				setStatus(PlaylistStatus.EXPANDING);									
				// Copied to a local so that the rest of the branch works on one playlist even if
				// lastPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = lastPlaylist;
				String sourcePlaylistId = null;
				Playlist playlist = null;
			
				if (sourcePlaylist != null)
				{
					sourcePlaylistId = sourcePlaylist.id;
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id it cannot find; 0 is what an absent
					// extra yields.
					int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
						
					// A null filename passes this test, since "".equals(null) is false; with the
					// save flag set, savePlaylist then reports ERROR_SAVING.
					if ((!"".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
						
					/* run the playlist expansion on this thread (we are being run in an IntentService anyway) */
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
								
						if (resources != null)
						{
							// The new builder takes the source's id and name, and the lines below
							// copy its header fields.
							this.expander = new Builder(
									sourcePlaylist.id, sourcePlaylist.name);
									
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(newFilesResId);
								String[] titles = resources.getStringArray(newTitlesResId);
								String[] descriptions = resources.getStringArray(newDescriptionsResId);
								String[] trackTypes = resources.getStringArray(newTrackTypesResId);

								/* copy the header info from the source playlist */
								this.expander.version = 
										sourcePlaylist.version;
								this.expander.date =
										sourcePlaylist.date;	
								this.expander.description = 
										sourcePlaylist.description;
								this.expander.category = 
										sourcePlaylist.category;

								/* expand the playlist on the current thread - running in the IntentService thread */
								playlist = this.expander.addTracks(
										files, 
										titles, 
										descriptions,
										trackTypes).build();
							}
						}
					}
						
					// A cancel that arrives while addTracks or build is running is seen here, and
					// no result is kept.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
						
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion;
						// lastPlaylist below becomes the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
							
						if (playlist != null)
						{
 							Intent intent1 = new Intent();
 							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
 							intent1.addCategory(Intent.CATEGORY_DEFAULT);
 							
 							/* retain the newly expanded playlist */
 							lastPlaylist = playlist;

 							/* tell the receivers which playlist was expanded */
 							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
 							
 							// The expanded broadcast carries only the playlist id, not a filename.
 							broadcaster.sendBroadcast(intent1);
						}
							
						// Saving runs after the expanded broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
			 				savePlaylist(playlist, filename);
						}
					} else
					{
						// build returned null, so the error broadcast names the source playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else
				{
					// No playlist was retained, so sourcePlaylistId is null and the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}				
			} else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored here and again inside savePlaylist when the input is valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));								
			} else if (ACTION_CANCEL.equals(action))
			{
				/* obviously nothing to do here and cancellation is implemented via onStartCommand() */
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier job is still running; stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();
						
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}				
				
				stopSelf();
			}
		}

		// Every intent, cancel included, is still passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
