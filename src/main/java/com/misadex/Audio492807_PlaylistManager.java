/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports results as LocalBroadcastManager broadcasts and as a status that is kept in a field
 * and in SharedPreferences. Load reads a file through Playlist.PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist. Expand builds a new playlist from that current
 * one plus string-array resources named in the intent, and may then save it. Save writes
 * currentPlaylist to a file. A cancel intent is handled in onStartCommand on the main thread, so
 * it can flag the loader or builder while onHandleIntent is still busy with an earlier request.
 */
package com.misadex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio492807_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.misadex.Audio492807.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.misadex.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String MY_PREFS_NAME = "com.misadex.Audio492807.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing here clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is replaced only by a successful,
     * uncancelled load or expand, or by setPendingPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running expand from another
     * thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * Holds the loader of the current load or save, so a cancel from the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcasts read this field, while other components read
     * the copy in SharedPreferences through getStatus.
     */
    private volatile PlaylistStatus status;

    /**
     * Creates an intent to load a playlist.
     * 
     * @param context
     *            context used to create the intent.
     * @param filename
     *            the name of the file containing the playlist definition to load.
     * @return an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the age check in loadPlaylist, which only runs when maxAge > 0,
        // so the one-day default in onHandleIntent applies only to intents without this extra.
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    public Audio492807_PlaylistManager() {
        super("Audio492807_PlaylistManager");
        // Set in memory only; the stored preference keeps whatever an earlier instance wrote until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Loads a playlist. Note that the current playlist is not overridden if the method fails to load a
     * playlist for some reason.
     * 
     * @param filename
     *            the name of the file containing the playlist definition to load.
     * @param maxAge the maximum age, in milliseconds of the file to load. If the file on disk is older,
     *          the load fails with status {@link PlaylistStatus#STALE}.
     * @return the playlist loaded from the file if it was loaded, or {@code null} if the method was unable to
     * load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null without touching the status when the loader is cancelled. The status then
        // stays as the caller left it, LOADING in onHandleIntent. A failed loader gives
        // ERROR_LOADING.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // 90000000 exceeds maxAge and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent decides
                    // on cancellation and sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
                
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, from any instance; UNKNOWN if nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the static playlist directly; later expand and save requests use it as their source.
     */
    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING and an error broadcast that carries the filename as given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at the save loader, so a cancel from onStartCommand
            // marks this one, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        
        // Covers both rejected input and an IOException thrown while writing.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set first, then the preference. commit() writes synchronously, so the new value
     * is on disk before this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast reports the current status field, so callers call setStatus first to choose
     * it. For example, a cancelled load sends CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before
        // onHandleIntent can send anything.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress can finish writing. Only
        // a pending or running loader or builder is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty filename
                // moves it on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and wins even when a
                    // playlist was read, in which case currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only here, after a load that
                                // was neither cancelled nor failed.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING if the loader was cancelled.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();
                String sourcePlaylistId = null;
                int filesStringResId = 0;
                int titlesStringResId = 0;
                int descriptionsStringResId = 0;
                int trackTypesStringResId = 0;
                String filename = null;
                boolean saveToFile = false;
                // With no current playlist to expand, it reports ERROR_EXPANDING with neither a
                // filename nor a playlist id.
                if (source != null) {
                    sourcePlaylistId = source.id;
                
                    // Resource ids missing from the intent default to 0.
                    filesStringResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesStringResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsStringResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesStringResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saving can still be requested;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist expandedPlaylist = null;
                // Checked before building, so a cancel that arrived earlier skips the resource
                // reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesStringResId);
                                String[] titles = resources.getStringArray(titlesStringResId);
                                String[] descriptions = resources.getStringArray(descriptionsStringResId);
                                String[] trackTypes = resources.getStringArray(trackTypesStringResId);
                                // The builder takes id, name, load time, version, category and
                                // extras from the source, so the expanded playlist keeps the same
                                // identity and only its tracks come from the resources.
                                expander.loadedAt = source.loadedAt;
                                expander.version = source.version;
                                expander.category = source.category;
                                expander.extras = source.extras;
                                
                                expandedPlaylist =
                                        expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                                
                            }
                        }
                    }
                }
                // A cancel on the builder takes precedence over any playlist it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, and this happens before
                    // currentPlaylist is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then SAVED or an error.
                    if (saveToFile) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or the builder produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here before the inputs are checked; savePlaylist sets it again
                // once they pass.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread while onHandleIntent may be busy, so setting these
            // flags lets the running load or expand see the cancel when it checks them.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop whatever is still queued,
                // so requests sent earlier but not yet started may never run.
                stopSelf();
            }
        }

        // The cancel intent is still queued through super, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }
}
