package com.misadex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared Playlist with a MediaPlayer. The screens bind to it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports every change with
 * local broadcasts. The MediaPlayer is touched only on the main thread, while the state getters
 * may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.misadex.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.misadex.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.misadex.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.misadex.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.misadex.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.misadex.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.misadex.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.misadex.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.misadex.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.misadex.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.misadex.extra.PLAYLIST_LOAD_INTENT";
    private static final String PREFS_NAME = "com.misadex.AudioActivity";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** How long a deferred play waits for its playlist manager. */
    private static final long PLAYLIST_WAIT_MILLIS = 30000;

    /** The running instance, for the managers' hooks; set in onCreate, cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Offset in ms for the next track the service prepares; reset to 0 once used. */
    public volatile int resumePosition;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile boolean prepared;
    private volatile String nowPlayingText;
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private boolean autoResume;
    private String titleExtra;
    private String managerPrefix;
    private MediaPlayer player;
    private Handler handler;
    private ServiceBinder<AudioService> binder;
    private SharedPreferences preferences;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    /** Bound in onCreate; while it is null, every remote item streams. */
    private volatile AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A deferred play waits here for its playlist: its id, track index and the receiver of the
    // manager's failure broadcasts.
    private String waitingPlaylistId;
    private int waitingIndex;
    private BroadcastReceiver waitingReceiver;

    private final Runnable waitTimeout = new Runnable() {
        @Override
        public void run() {
            giveUpWaiting();
        }
    };

    private boolean noisyReceiverRegistered;
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseBySystem(false);
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. A deferred
     * play waiting for that playlist starts with it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist as it was before
     * expansion. Playback is not affected: the screen hands the expanded list over itself.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The very instance last handed over, so index and state changes show in the screen's list. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Stores the list without starting or stopping playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Allows playback that the service resumes by itself after a passing loss of audio focus. */
    public void setAutoResume(boolean enabled) {
        autoResume = enabled;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        String text = nowPlayingText;
        return hasTrack() && text != null ? text : getString(R.string.no_track);
    }

    /** Position in ms; -1 means no position is known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 while not prepared and for a live stream. */
    public int getDuration() {
        AudioItem item = currentItem;
        if (!prepared || item == null || item.type.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** While preparing, the position is kept for the moment the track is ready. */
    public void seekTo(int positionMs) {
        AudioItem item = currentItem;
        if (state == PlaybackState.Preparing) {
            resumePosition = positionMs;
        } else if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && prepared && item != null
                && !item.type.isLiveStream()) {
            int duration = getDuration();
            player.seekTo(Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track comes from the network. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (mode != null) {
            repeatMode = mode;
            Playlist list = playlist;
            if (list != null) {
                list.repeatMode = mode;
            }
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        if (list != null && list.shuffleMode != null) {
            return list.shuffleMode;
        }
        return readMode("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        binder = new ServiceBinder<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The screens keep the repeat and shuffle modes in this file; the service only reads it.
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        repeatMode = readMode("REPEAT_MODE", Playlist.RepeatMode.OFF);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any intent binds, the START and the PLAY intent alike; binding never starts playback.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            stopWaiting();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            titleExtra = intent.getStringExtra(EXTRA_TITLE);
            if (intent.hasExtra(EXTRA_PLAYLIST_MANAGER_PREFIX)) {
                managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            }
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist list = playlist;
            if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                waitForPlaylist(intent, playlistId);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            giveUpWaiting();
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // The pause button shows while preparing, so the user can stop a slow start.
                stopPlayback(null);
            }
        } else if (ACTION_STOP.equals(action)) {
            giveUpWaiting();
            if (state != PlaybackState.Stopped) {
                stopPlayback(null);
            }
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // The cursor moves as it does on an idle screen, by the playlist's own rules.
            Playlist list = playlist;
            // Next at the end of a list that does not repeat leaves the playing track alone.
            if (list != null && (ACTION_NEXT.equals(action) ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous())) {
                load(list.getCurrentIndex());
            }
        }
        // A null intent or the START action only binds.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setNoisyReceiver(false);
        stopForeground(true);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index. An invalid index means the loaded track if there is one, else the
     * playlist's cursor, else the first track. The loaded track resumes if paused and otherwise
     * plays on.
     */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = currentItem;
        if (list == null || list.size() == 0 || (!list.isValidIndex(index) && item != null)) {
            resume();
            return;
        }
        if (!list.isValidIndex(index)) {
            index = list.getCurrentIndex() != -1 ? list.getCurrentIndex() : 0;
        }
        if (item != null && AudioItem.same(list.getItem(index), item)) {
            list.setCurrentIndex(index);
            resume();
        } else {
            load(index);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && requestAudioFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Loads the track at index and prepares it; onPrepared starts it. An asset is opened from the
     * playlist's folder: folder "audio" and file "a.mp3" give "audio/a.mp3".
     */
    private void load(int index) {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        currentItem = item;
        list.setCurrentIndex(index);
        nowPlayingText = titleOf(item);
        String cached = cachedFile(item);
        streaming = !item.isAsset() && cached == null;
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.misadex.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText(nowPlayingText);
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            if (item.isAsset()) {
                String folder = list.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(cached != null ? cached : item.url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            stopPlayback(nowPlayingText);
        }
    }

    /** The file AudioCacheService holds for a remote file, if it is on disk; else null. */
    private String cachedFile(AudioItem item) {
        AudioCacheService cache = cacheService;
        String path = cache != null && item.isDownloadable() ? cache.getFilePath(item.url) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /** The item's title, else the TITLE extra of the play intent, else the last part of its URL. */
    private String titleOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (titleExtra != null && titleExtra.length() > 0) {
            return titleExtra;
        }
        String segment = item.url != null ? Uri.parse(item.url).getLastPathSegment() : null;
        return segment != null ? segment : String.valueOf(item.url);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        AudioItem item = currentItem;
        if (resumePosition > 0 && item != null && !item.type.isLiveStream()) {
            mediaPlayer.seekTo(resumePosition);
        }
        resumePosition = 0;
        if (requestAudioFocus()) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            broadcastPosition();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS goes on from the first after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        if (list == null) {
            stopPlayback(null);
            return;
        }
        int index = list.getCurrentIndex();
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK && list.isValidIndex(index)) {
            load(index);
        } else if (index + 1 < list.size()) {
            load(index + 1);
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS && list.size() > 0) {
            load(0);
        } else {
            stopPlayback(null);
        }
    }

    /** After an error the service stops; it does not go on to the next track. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlayback(nowPlayingText);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pauseBySystem(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (state == PlaybackState.Playing) {
                pauseBySystem(true);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (player != null) {
                player.setVolume(1.0f, 1.0f);
            }
            if (state == PlaybackState.Paused && autoResume) {
                autoResume = false;
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /** A pause the service makes by itself; resumeLater lets a regained focus resume. */
    private void pauseBySystem(boolean resumeLater) {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        autoResume = resumeLater;
    }

    private boolean requestAudioFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Stops after STOP, a pause while preparing, the end of the list or an error. The playlist and
     * its cursor stay. The receivers blank the title on Stopped, so an error message comes last.
     */
    private void stopPlayback(String failedTrack) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        if (failedTrack != null) {
            Intent intent = new Intent("com.misadex.broadcast.ERROR");
            intent.putExtra("com.misadex.extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, failedTrack));
            broadcast(intent);
        }
        stopForeground(true);
        // The bound screens keep the service alive; a deferred play keeps it until it ends.
        if (waitingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        audioManager.abandonAudioFocus(this);
    }

    /** The playlist gets the state before any receiver hears of it. */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        setNoisyReceiver(newState == PlaybackState.Playing);
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent("com.misadex.broadcast.STATE_CHANGED");
        intent.putExtra("com.misadex.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** Unplugged headphones pause playback. */
    private void setNoisyReceiver(boolean registered) {
        if (registered && !noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else if (!registered && noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
        }
        noisyReceiverRegistered = registered;
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent("com.misadex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.misadex.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent("com.misadex.broadcast.POSITION_CHANGED");
        intent.putExtra("com.misadex.extra.SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Title and app name, with previous, play or pause, and next. A tap opens the screen that
     * owns the playlist, without its autoplay.
     */
    private Notification buildNotification() {
        boolean playing = state == PlaybackState.Playing;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentIntent(getOwnerIntent())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.cd_prev),
                        getActionIntent(ACTION_PREVIOUS, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.cd_pause : R.string.cd_play),
                        playing ? getActionIntent(ACTION_PAUSE, 2) : getActionIntent(ACTION_PLAY, 3))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.cd_next), getActionIntent(ACTION_NEXT, 4))
                .build();
    }

    private PendingIntent getActionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The playlist's id is its screen's class name; without one, the screen named by the manager
     * prefix ("com.misadex.AudioNN.PlaylistManager." gives "com.misadex.AudioNN"), else the app's
     * launcher screen.
     */
    private PendingIntent getOwnerIntent() {
        Playlist list = playlist;
        String owner = list != null ? list.id : null;
        if (owner == null && managerPrefix != null) {
            owner = managerPrefix.replaceFirst("\\.PlaylistManager\\.$", "");
        }
        Intent intent = owner != null ? new Intent().setClassName(this, owner) : null;
        if (intent == null || intent.resolveActivity(getPackageManager()) == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromNotification", true);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A play request for a playlist the service does not hold, such as one sent after a download
     * when its screen may be gone. The manager reloads the list through the load intent and
     * hands it over in onPlaylistLoaded; playback goes on meanwhile.
     */
    private void waitForPlaylist(Intent intent, String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }
        waitingPlaylistId = playlistId;
        waitingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        waitingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                giveUpWaiting();
            }
        };
        // The managers send their broadcasts with the default category, so the filter needs it.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(waitingReceiver, filter);
        handler.postDelayed(waitTimeout, PLAYLIST_WAIT_MILLIS);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            giveUpWaiting();
        }
    }

    /** Takes the loaded playlist with the screens' repeat and shuffle modes; the order stays. */
    private void playLoadedPlaylist(Playlist loaded) {
        if (waitingPlaylistId == null || !waitingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = waitingIndex;
        stopWaiting();
        loaded.repeatMode = readMode("REPEAT_MODE", Playlist.RepeatMode.OFF);
        loaded.shuffleMode = readMode("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL);
        setPlaylist(loaded);
        resumePosition = 0;
        play(index);
    }

    private void stopWaiting() {
        if (waitingReceiver != null) {
            broadcastManager.unregisterReceiver(waitingReceiver);
            waitingReceiver = null;
        }
        waitingPlaylistId = null;
        handler.removeCallbacks(waitTimeout);
    }

    private void giveUpWaiting() {
        boolean waiting = waitingPlaylistId != null;
        stopWaiting();
        if (waiting && state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    /** A mode stored by name; a missing or unknown name gives the fallback. */
    private <T extends Enum<T>> T readMode(String key, T fallback) {
        try {
            return Enum.valueOf(fallback.getDeclaringClass(), preferences.getString(key, fallback.name()));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
