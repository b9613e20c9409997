/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so readStatus and the
 * isExpanding/isLoading/isSaving helpers can query it from elsewhere in the app. A LOAD fills the
 * static loadedPlaylist. EXPAND reads that playlist and replaces it with a copy built from four
 * string-array resources, and SAVE writes whichever playlist is current, so both depend on an
 * earlier load or setLoadedPlaylist. CANCEL is intercepted in onStartCommand on the main thread,
 * which sets the cancelled flag and the live loader and expander state for the worker to notice.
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

/**
 * An {@link IntentService} subclass for managing playlists in a background
 * thread.
 */
public class Audio492835_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy set its state
	 * to CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set true by a CANCEL intent on the main thread, then read by the worker after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the STATUS preference; broadcastError reads it, so setStatus must run
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance; EXPAND and SAVE read it, and
	 * getLoadedPlaylist/setLoadedPlaylist expose it to other code.
	 */
	private static Playlist loadedPlaylist; // last loaded or expanded playlist
	
	/**
	 * Returns an Intent that will ask this service to load the playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action string must match the one onHandleIntent compares against, or the intent is
		// silently ignored.
		Intent intent = new Intent("com.misadex.Audio492835.PlaylistManager.action.LOAD", null, context, Audio492835_PlaylistManager.class);	
		intent.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}	
	
	/**
	 * Load and parse a {@link Playlist} from a file.
	 */
	private Playlist load(String filename, long life) {
		PlaylistStatus status = null;
		Playlist playlist = null;
		
		long now;
		long last;
		
		loader = new Playlist.PlaylistLoader();

		// If read() ends cancelled without throwing, playlist stays null and the status is left as
		// the caller set it (LOADING). A failed read gives ERROR_LOADING.
		if (loader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			try {
	
				// The clock is read before loading, so the age is measured from the start of the
				// read.
				now = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				if ( ! loader.isCancelled() && ! loader.hasFailed() ) {	
					
					last = loader.timestamp;
					
					// Example: with life 86400000 (one day) and a timestamp two days old, age is
					// 172800000, which exceeds life, so the status is STALE and the playlist body
					// is never read; a timestamp in the future gives a negative age and is also
					// STALE.
					long age = now - last;
					
					if (life > 0L && (age < 0L || age > life)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
					} else {
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						
						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
				} else if ( loader.hasFailed() ) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
				
			} catch (FileNotFoundException e1) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e1) {
				e1.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
			
	
		}
		
		return playlist;
	}
	
	/**
	 * Get the status of the service from anywhere else in the app.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no STATUS key has been written yet; stored values always come
		// from setStatus via name(), so valueOf can map them back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.misadex.Audio492835.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains( "STATUS" )) {
			status = PlaylistStatus.valueOf(prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
			return status;
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return "com.misadex.Audio492835.PlaylistManager.";
	}

	/**
	 * The name passed to super is used for the worker thread.
	 */
	public Audio492835_PlaylistManager() {
        super("Audio492835_PlaylistManager");
    }

    @Override
	public void onCreate () {
		super.onCreate();	
		// Created here so the manager exists before any onHandleIntent call that sends broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		// CANCEL is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see it after the current job finished; the intent is still
		// queued through super and ignored there.
		if ( intent != null && "com.misadex.Audio492835.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( expander != null ) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; otherwise the loader is marked CANCELLED only while it
		// is loading or saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && ( loader.isLoading() || loader.isSaving() )) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isStarted() || expander.isRunning() )) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.misadex.Audio492835.PlaylistManager.action.LOAD".equals(action)) {
            	
    			// LOADING is recorded before the extras are validated, so readers see the job as
    			// started even if it fails immediately.
    			status = PlaylistStatus.LOADING;
    			setStatus(status);
    			
    			final String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
    			// When the extra is missing, the default allows an age of one day;
    			// createLoadIntent passes 0 instead, which turns the check off.
    			final long life = intent.getLongExtra("com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
    			
    			if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    
                    broadcastError( filename, null );
                } else {

                	Playlist playlist = load(filename, life);
                	
					// Cancellation takes precedence over success, so a playlist that finished
					// reading after a cancel is dropped and reported as CANCELLED_LOADING.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
                    	
                    	broadcastError( filename, null );
                    } else if (playlist != null) {
                    	
                    	if (playlist != null) {
                    	
    						Intent broadcast = new Intent();
    						broadcast.setAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		
                    		// The static is set before the broadcast, so receivers that call
                    		// getLoadedPlaylist see the new playlist.
                    		loadedPlaylist = playlist;

                    		broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
                    		broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		
                    		broadcastManager.sendBroadcast(broadcast);
                    	
                    	}
                        
                    } else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever load() left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
                } 
            } else if ("com.misadex.Audio492835.PlaylistManager.action.EXPAND".equals(action)) {
            	
    			status = PlaylistStatus.EXPANDING;
    			setStatus(status);
            	
    			// The static is copied to a local so the whole expansion works on one playlist,
    			// even if setLoadedPlaylist is called meanwhile.
    			Playlist currentPlaylist = loadedPlaylist;
    			
    			if (currentPlaylist != null) {
    				final String sourceId = currentPlaylist.id;
    				Playlist expanded = null;

	        		// These extras carry resource IDs of string arrays, which are looked up
	        		// through getResources() below.
	        		final int rawResFileListId = intent.getIntExtra("com.misadex.PlaylistManager.extra.FILES_RES_ID", 0);
	        		final int rawResTitleListId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		final int rawResDescriptionListId = intent.getIntExtra("com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		final int resTrackTypeListId = intent.getIntExtra("com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		final String exportFilename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
	        		// Example: a null filename makes "".equals false, so the boolean extra alone
	        		// decides; save() then rejects the null name and reports ERROR_SAVING.
	        		final boolean exportToFile = ! "".equals(exportFilename) && intent.getBooleanExtra("com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	        		// A CANCEL that arrived before this point skips the build entirely.
	        		if (cancelled) {
	                    status = PlaylistStatus.CANCELLED_EXPANDING;
	                    setStatus(status);
	                    
	                    broadcastError( null, currentPlaylist.id );
	                    return;
	        		} else if (currentPlaylist != null) {
		    			
						Resources resources = getResources();
		    			if (resources != null) {
		    				
		    				// The builder is seeded with the source id and name, so the expanded
		    				// playlist keeps the same id; its author, artwork, description and
		    				// date are copied below.
		    				expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
		    				
		    				if (expander != null) {
		    				
				            	String[] files = resources.getStringArray(rawResFileListId);
				            	String[] titles = resources.getStringArray(rawResTitleListId);
				            	String[] descriptions = resources.getStringArray(rawResDescriptionListId);
				        		String[] trackTypes = resources.getStringArray(resTrackTypeListId);
			
				        		Playlist.Builder builder = expander;
				        		builder.author = currentPlaylist.author;
				        		builder.artwork = currentPlaylist.artwork;
				        		builder.description = currentPlaylist.description;
				        		builder.date = currentPlaylist.date;
				        		
				        		expanded = builder.addTracks( files, titles, descriptions, trackTypes ).build();
				        	} 
				        }
	        		}
	        		
					// A cancel during the build is reported with the source id so receivers know
					// which playlist was affected.
					if ( expander != null &&  expander.isCancelled() ) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
	                	
	                	broadcastError( null, sourceId );
					} else if (expanded != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						
						AudioService.onPlaylistExpanded( currentPlaylist );
	                
	                	if (expanded != null) {
	                    	
							Intent broadcast = new Intent();
							broadcast.setAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		
	                		// The expanded playlist replaces the loaded one before the broadcast,
	                		// so a later SAVE or EXPAND works on it.
	                		loadedPlaylist = expanded;

	                		broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                		
	                		broadcastManager.sendBroadcast(broadcast);
	                		
	                	}                	
	                	
	                	// The save runs after the EXPANDED broadcast and moves the status on to
	                	// SAVED or ERROR_SAVING.
	                	if (exportToFile) {
	                		save(expanded, exportFilename);
	                	}
	                
		            } else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
		            	
		            	broadcastError( null, sourceId );
					}
    			} else {
    				// No playlist has been loaded, so the error carries neither a filename nor an
    				// id.
    				status = PlaylistStatus.ERROR_EXPANDING;
    				setStatus(status);
    				
    				broadcastError( null, null );
    			}

            } else if ("com.misadex.Audio492835.PlaylistManager.action.SAVE".equals(action)) {
            	status = PlaylistStatus.SAVING;
            	setStatus(status);
            	
            	// Whatever playlist is current is saved; a null one makes save() report
            	// ERROR_SAVING.
            	Playlist savePlaylist = loadedPlaylist;
            	String filename = intent.getStringExtra("com.misadex.PlaylistManager.extra.FILENAME");
            	save(savePlaylist, filename);
                
            } else if ("com.misadex.Audio492835.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand instead
            }
        }
    }

	private void save(Playlist savePlaylist, String filename) {
		
		// Requires a playlist and a non-empty filename; otherwise it falls straight through to the
		// ERROR_SAVING path.
		boolean success = savePlaylist != null && filename != null && ! "".equals(filename);
		
		if (success) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// A loader wrapping the playlist replaces the field, so onDestroy and CANCEL act on
			// this save.
			loader = new Playlist.PlaylistLoader(savePlaylist);
			
			if (loader == null) {
				return;
			}
		
			try {
				loader.save(this, filename);
	
	        	status = PlaylistStatus.SAVED;
	        	setStatus(status);
	        	
				Intent broadcast = new Intent();
				broadcast.setAction("com.misadex.Audio492835.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcast);
				// Returns early so that only a rejected precondition or an IOException reaches the
				// error path below.
				return;
	        	
			} catch (IOException e) {
				e.printStackTrace();
			}

		} 
		
    	status = PlaylistStatus.ERROR_SAVING;
    	setStatus(status);
    	
    	broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit() writes synchronously, so the new status is on disk before this returns and
		// readStatus sees it at once.
		SharedPreferences prefs = getSharedPreferences("com.misadex.Audio492835.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		
	}

	private void broadcastError( String filename, String sourceId ) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.misadex.Audio492835.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets it first; filename and id are
		// added only when non-null.
		broadcast.putExtra("com.misadex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.misadex.PlaylistManager.extra.FILENAME", filename);
		}
		if (sourceId != null) {
			broadcast.putExtra("com.misadex.PlaylistManager.extra.PLAYLIST_ID", sourceId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio492835_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper pm) {
		PlaylistStatus status = readStatus(pm);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper pm) {
		PlaylistStatus status = readStatus(pm);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper pm) {
		PlaylistStatus status = readStatus(pm);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


}
