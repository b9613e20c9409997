/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chooses the job by the intent action, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * status helpers can answer from any context without the service instance. The last loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read as their input, so they
 * have something to work on only after a successful load or a setCurrentPlaylist call. Cancel
 * requests are caught in onStartCommand on the main thread, ahead of the queue, and they flag the
 * loader and builder that the worker is using.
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

public class Audio492814_PlaylistManager extends IntentService {
    /**
     * The playlist actions are relative to this prefix.
     */
    public static final String ACTION_PREFIX = "com.misadex.Audio492814.PlaylistManager.";
    /**
     * Action strings are matched in onHandleIntent; only ACTION_CANCEL is also checked in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preferences holding the last status.
     */
    private static final String PREFS = "com.misadex.Audio492814.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Extras.
     */
    public static final String PREFIX = "com.misadex.PlaylistManager.";
    /**
     * Maximum age for a load. A value of 0 or less accepts a file of any age, and a LOAD intent
     * without this extra uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Only EXPAND reads this, and it is honoured only when the filename extra is not the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast messages.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * NOT_LOADED carries the status and filename, LOADED carries the filename and playlist id,
     * EXPANDED carries the playlist id and SAVED carries the filename; ERROR carries the status
     * plus whichever of filename and id were known.
     */
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written only through setStatus, so the field and the stored preference stay equal. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile PlaylistStatus    status              = PlaylistStatus.UNKNOWN;
    /**
     * Loader and builder of the job in progress, kept so that onStartCommand and onDestroy,
     * running on the main thread, can cancel them. Each new job replaces them, and they are not
     * cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder  expander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so every later job this
     * instance handles sees it.
     */
    private volatile boolean           cancelled;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio492814_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio492814_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept the saved file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough.
     * Otherwise it returns null and leaves the reason in status, except after a cancel, where the
     * caller sets the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                    // the age is 3600000, so the file is FRESH. A timestamp later than now gives a
                    // negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can check progress.
     * With nothing stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, 0);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on. Null makes a later EXPAND end
     * with ERROR_EXPANDING and a later SAVE end with ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every path ends in one broadcast: PLAYLIST_SAVED after a successful write, or ERROR with
     * ERROR_SAVING when the playlist is null, the filename is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);

                    // Returning here keeps the success path from reaching the error reporting
                    // below.
                    return;

                } catch (IOException e) {
                    // ignored, below.
                    e.printStackTrace();;
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a static status query made right after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failing status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last value stored, even by a
     * service instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every handler, which runs after onCreate, can broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress while status is SAVING is left running. Otherwise an active load or
        // save of the loader is marked cancelled, and a builder that has started or is running is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isStarted() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored first so that isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);;

                // A null or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result. It may come from a CANCEL intent, from the
                // loader, or from a builder left by an earlier EXPAND. It is checked after the
                // load because loadPlaylist leaves the status at LOADING when cancelled.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // if playlist is not null then we want to tell interested parties that it was loaded
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one only on this path, so a
                        // failed load keeps the previous playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // If playlist is null, then we want to tell interested parties that it was not loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist greedy = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean shouldSave = false;

                // EXPAND works on the shared playlist; the resource ids and save options are read
                // only when that playlist exists.
                greedy = currentPlaylist;
                if (greedy != null) {
                    playlistId = greedy.id;
                    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename          = intent.getStringExtra(EXTRA_FILENAME);
                    // With the save flag set and no filename extra, filename is null and
                    // shouldSave is still true; savePlaylist then reports ERROR_SAVING.
                    shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;

                if (greedy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, greedy.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the base playlist's id, name and metadata, and adds
                        // tracks from four string-array resources looked up by the ids taken from
                        // the extras.
                        this.expander = new Playlist.Builder(greedy.id, greedy.name);
                        if (this.expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = greedy.description;
                            this.expander.artwork = greedy.artwork;
                            this.expander.author = greedy.author;
                            this.expander.category = greedy.category;
                            playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder's own cancel flag is checked first, so a cancel during the build
                // reports CANCELLED_EXPANDING even when build() still returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // AudioService is told before the shared playlist is replaced, and it receives
                    // the base playlist rather than the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(greedy);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on the same worker thread after the EXPANDED broadcast, so
                    // listeners hear of the expansion before the save result.
                    if (shouldSave)
                    {
                        // No need to set status, as savePlaylist() will do it.
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared when this intent is handled, which may differ
                // from the one shared when the intent was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, before the intent is queued,
        // so a cancel can reach a job the worker is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
