/*
 * Runs playlist load, expand and save requests on an IntentService worker thread. It keeps the
 * resulting playlist in the static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist must come before either of them. Each status change is stored both in a field
 * and in a private shared-preferences file, so the static status queries can answer from any
 * context without a service instance. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. Cancellation arrives on the main thread through onStartCommand,
 * and the worker checks for it after each long step.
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

public class Audio492791_PlaylistManager extends IntentService {

    /**
     * The trailing dot matters: the shared-preferences file is this prefix minus its last
     * character, "com.misadex.Audio492791.PlaylistManager".
     */
    static final String ACTION_PREFIX = "com.misadex.Audio492791.PlaylistManager.";
    /**
     * Every action starts with ACTION_PREFIX; CANCEL is handled in onStartCommand, while LOAD,
     * EXPAND and SAVE are handled in onHandleIntent.
     */
    static final String ACTION_CANCEL = "com.misadex.Audio492791.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.misadex.Audio492791.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.misadex.Audio492791.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND =
            "com.misadex.Audio492791.PlaylistManager.action.EXPAND";
    /**
     * The extra keys use the shorter com.misadex.PlaylistManager prefix, not ACTION_PREFIX, so
     * senders and receivers must use these constants rather than build keys from the prefix.
     */
    static final String EXTRA_FILENAME =
            "com.misadex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.misadex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.misadex.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID =
            "com.misadex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.misadex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.misadex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.misadex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.misadex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.misadex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with
     * LocalBroadcastManager in the same process to get them.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.misadex.Audio492791.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.misadex.Audio492791.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.misadex.Audio492791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.misadex.Audio492791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
            "com.misadex.Audio492791.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance and is shared with the static getter; it
     * changes only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Set to true only by ACTION_CANCEL and never cleared, so once set, every later load or expand
     * handled by this instance reports as cancelled until the service is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast read
     * this field, while the static queries read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel the loader
     * or builder the worker is using; each load or save replaces the loader, and the builder stays
     * from the last expand.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;

    public Audio492791_PlaylistManager() {
        super("Audio492791_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status that setStatus persisted to the same preferences file and returns UNKNOWN
     * when none was ever stored; a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
                (ACTION_PREFIX.length() - 1)), 0);
        if (sp != null) {
            if (sp.contains("STATUS") && status == PlaylistStatus.UNKNOWN) {
                String savedStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Works from the persisted status, which stays in place until the next setStatus even after
     * the service stops, so it reports the last stored state rather than whether a worker is
     * alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isBusy;
        PlaylistStatus status = getStatus(contextWrapper);
        isBusy = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return isBusy;
    }

    /**
     * EXPANDING counts as busy for this query and for isLoadingOrExpanding; an expand can also end
     * with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isBusy;
        PlaylistStatus status = getStatus(contextWrapper);
        isBusy = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return isBusy;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age; an intent built without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is under way the loader is left to finish; otherwise a loader that is still
     * loading or saving is marked CANCELLED, and a running or pending builder is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL flags the
     * field, the current loader and the builder here, then stops the service. The intent still
     * goes to super, which queues it, but onHandleIntent has no branch for CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its worker thread with one queued intent at a time, so loads,
     * expands and saves in one instance never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports busy while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 24 * 1000));
                // A null or empty filename ends the load with ERROR_LOADING; broadcastError leaves
                // a null filename out of the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and wins over a result: a playlist
                    // that did load is dropped and currentPlaylist stays as it was, although
                    // loadPlaylist has already passed it to AudioService.onPlaylistLoaded. The
                    // builder test sees whatever builder an earlier expand left in the field.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the LOADED broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist, the outer else reports ERROR_EXPANDING and the error
                // broadcast carries no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0; each must name an existing string-array
                    // resource, since getStringArray throws Resources.NotFoundException for an id
                    // it cannot find.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; a null filename still reads the flag
                    // and savePlaylist then rejects it, so an expand with the flag set and no
                    // filename ends with EXPANDED followed by ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrives before the build starts returns at once, leaving
                    // CANCELLED_EXPANDING as the status.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building so that a cancel
                            // from the main thread can reach it. It starts from the current
                            // playlist's id, name, files, titles, descriptions and track types,
                            // and the four resource arrays go to addTracks before build.
                            playlistExpander = new Playlist.Builder(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.files = playlist.files;
                                playlistExpander.descriptions = playlist.descriptions;
                                playlistExpander.titles = playlist.titles;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over its result; a null build
                    // result is reported as ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService.onPlaylistExpanded gets the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist, so a later
                            // ACTION_SAVE writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                        // The save runs within this same worker call and moves the status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when there is no playlist or filename; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Updates the field first, then persists the same name under the STATUS key with commit, which
     * writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0,
                (ACTION_PREFIX.length() - 1)), 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS holds the status at the moment of the call, so every caller sets the status
     * first; a null filename or playlist id is left out of the intent rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and when the loader is cancelled
     * or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The new loader replaces the field, so ACTION_CANCEL and onDestroy reach the load in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so age is measured from the start of the read. With a
                // one-day limit, a timestamp two hours old gives an age of 7,200,000 ms and the
                // playlist is FRESH; a timestamp in the future gives a negative age and STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader leaves the status untouched; a failed one gives ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        // FRESH is set and AudioService is notified here, before onHandleIntent
                        // checks for cancellation.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only for a non-null playlist and a non-empty filename: it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. Invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field so that ACTION_CANCEL can mark it cancelled;
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
