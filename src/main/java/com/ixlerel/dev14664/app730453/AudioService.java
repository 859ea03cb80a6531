/*
 * Plays a playlist as both a bound and a started service. Commands arrive as start intents in
 * onStartCommand, while the bound screen uses the getters and setPlaylist through ServiceBinder. A
 * track goes through playTrack, which picks a cached file, an asset or the URL and calls
 * prepareAsync. onPrepared then seeks to an explicit or kept start position and starts, and
 * onCompletion advances the playlist. setState mirrors every change into the playlist, the
 * foreground notification and a STATE_CHANGED broadcast. A static instance lets the playlist
 * managers hand over lists, which is always done on the main thread.
 */
package com.ixlerel.dev14664.app730453;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the audio screen's playlist with the framework MediaPlayer. The screen binds to it, hands
 * it its playlist and starts it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; every change
 * goes out as a local broadcast that the screen's AudioServiceReceiver reads. While a track plays
 * the service runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * In setState, Playing enters the foreground, Paused and Stopped leave it, and Preparing keeps
     * whatever foreground state was already set.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app730453.audio.action.";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev14664.app730453.broadcast.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app730453.extra.";

    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The shared cache file the audio screen selects in the cache service.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, so the playlist managers' static hooks can reach it.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; 0 starts it at its kept position.
     */
    public int startPosition;

    /**
     * Set by a pause: a PLAY of the paused track then continues it instead of starting it again.
     */
    private boolean continuePlayback;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True from onPrepared until the player is released or completes. It guards every call that
     * needs a prepared player and decides whether a release records a position.
     */
    private boolean prepared;
    private boolean streaming;

    /**
     * Track to play once the playlist manager has loaded the list a PLAY asked for; -1 for none.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; earlier versions build the notification
        // without one, as buildNotification shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given; play turns any invalid index into 0.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A request for a list this service does not hold has the playlist manager load it;
            // onPlaylistLoaded then plays the track.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingTrackIndex = -1;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // stopSelf only ends the started part; a screen that is still bound keeps the service
            // alive.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // When the playlist cannot move, nothing changes and no broadcast is sent.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed. A null intent is still handled above through the null action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers (on their worker thread) with a list loaded from its file.
     * The service takes it when it holds no list or waits for this one to play a track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded, true);
    }

    /**
     * Called by the playlist managers with the list they have just expanded. The service takes it
     * only when it holds no list; the screen hands over the expanded list itself.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded, false);
    }

    private static void handOver(final Playlist list, final boolean playPending) {
        // The managers call from their worker thread, so the hand-over is posted to the main
        // thread, where the service's fields are otherwise touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // If the service was destroyed before the post runs, the list is dropped.
                if (service == null || list == null) {
                    return;
                }
                // A loaded list replaces the current one only when a PLAY is waiting for it, and
                // otherwise only fills an empty slot. An expanded list never plays the waiting
                // track.
                if (playPending && service.pendingTrackIndex != -1) {
                    int index = service.pendingTrackIndex;
                    service.pendingTrackIndex = -1;
                    service.playlist = list;
                    service.play(index);
                } else if (service.playlist == null) {
                    service.playlist = list;
                }
            }
        });
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True once the track is prepared, while it plays or is paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track plays from its URL, false for an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The track being played, which stays the same when the playlist's cursor moves.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in milliseconds, or -1 before the track is prepared
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 before the track is prepared
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The POSITION_CHANGED broadcast carries the position that was asked for, not one read
            // back from the player; before preparation the seek is ignored and nothing is sent.
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The current track's title (its URL when it has none), or no_track without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // For example, a track with an empty title shows its URL instead.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored anywhere, and getRepeatMode keeps reporting
        // OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's track at index (the first one for an index outside the list), or
     * continues it when it is the paused track and a pause asked to continue.
     */
    private void play(int index) {
        // With no playlist, or an empty one, nothing happens and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Continuing needs all three: the player is paused, pause set continuePlayback, and the
        // requested item has the paused track's URL. For example, after pausing track 2, PLAY 2
        // resumes at the same spot, while PLAY 3 starts track 3 afresh.
        if (state == PlayerState.Paused && continuePlayback
                && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        // The cursor moves before playTrack, so the notification and broadcasts built during
        // preparation see the new index.
        playlist.setCurrentIndex(index);
        playTrack(playlist.getItem(index));
    }

    /**
     * After NEXT or PREVIOUS: the new current track plays unless the player is stopped, when only
     * the cursor moves and the state is sent again so the screen redraws its list.
     */
    private void changeTrack() {
        // A stopped player has nothing to replace.
        if (state == PlayerState.Stopped) {
            sendState();
        } else {
            // Reset so the new track starts at its own kept position, not at a position that was
            // asked for another track.
            startPosition = 0;
            playTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Prepares the item: a file from the audio cache when it is cached, an asset through its file
     * descriptor under the playlist folder, otherwise its URL by streaming.
     */
    private void playTrack(AudioItem item) {
        // Releasing first records the old track's position against currentItem, which must happen
        // before currentItem is replaced.
        releasePlayer();
        currentItem = item;
        // Cleared so a later PLAY never resumes a pause from the previous track.
        continuePlayback = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
            // The cache is null until the screen has registered it. A downloaded item whose file
            // is gone falls through to the asset or stream branch.
            String cachedPath = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
            if (cachedPath != null && new File(cachedPath).exists()) {
                streaming = false;
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                streaming = false;
                String path = item.url;
                // For example, folder "music" and URL "a.mp3" open the asset "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // setDataSource has taken what it needs from the descriptor, so it can be closed
                // as soon as the try block ends.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.url);
            }
            // The Preparing state, its now-playing text and TRACK_CHANGED all go out before
            // prepareAsync, so the screen shows the new title while the track loads.
            setState(PlayerState.Preparing);
            broadcastText("TRACK_CHANGED");
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioCacheMap cache = positionCache();
        // For example, a startPosition of 30000 seeks to 30 s whatever progress is kept. With
        // startPosition 0 and a cache, the kept progress (say 12000) is used. A live stream has no
        // cache here and so starts at 0.
        int position = startPosition > 0 || cache == null ? startPosition : cache.getItem(currentItem.url).progress;
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist advances by its repeat mode: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps to the first, OFF stops after the last. The ended track's kept position
     * goes back to 0, and releasing its player records none.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        startPosition = 0;
        keepPosition(0, CacheItem.CacheStatus.STOPPED);
        // Cleared before playTrack or stopPlayback releases the player, so the 0 just stored is
        // not overwritten with the end position.
        prepared = false;
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called for it as well.
        return true;
    }

    /**
     * The player stops first and the ERROR broadcast follows, so its message stays as the title.
     */
    private void fail() {
        // For example, a failing track titled "Song" gives the audio_error_playing text formatted
        // with "Song".
        String title = currentItem != null ? getNowPlayingText() : "";
        stopPlayback();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause in any other state, including Preparing, is ignored.
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            // Kept as PAUSED, a status that leaves the item's downloaded flag as it was.
            keepPosition(mediaPlayer.getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
            continuePlayback = true;
            setState(PlayerState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * A prepared track that is stopped or left records where it stood.
     */
    private void releasePlayer() {
        if (prepared) {
            // The position has to be read before release, since the player cannot be queried
            // afterwards.
            keepPosition(mediaPlayer.getCurrentPosition(), CacheItem.CacheStatus.STOPPED);
        }
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The audio cache that keeps the current track's position, or null for a live stream, which
     * keeps none, or while the screen has selected no cache.
     */
    private AudioCacheMap positionCache() {
        // The cache is looked up each time, so one registered after playback began is still used.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        return currentItem != null && !currentItem.type.isLiveStream() ? cache : null;
    }

    private void keepPosition(int position, CacheItem.CacheStatus status) {
        AudioCacheMap cache = positionCache();
        if (cache != null) {
            cache.setProgressAndStatus(currentItem.url, position, status);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlayerState.Playing) {
            // Calling startForeground on every start of playback refreshes the notification with
            // the current title. Because Preparing skips both calls, switching tracks during
            // playback keeps the service in the foreground.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            // true also removes the notification when playback pauses or stops.
            stopForeground(true);
        }
        sendState();
        if (newState == PlayerState.Preparing) {
            broadcastText("NOW_PLAYING_TEXT_CHANGED");
        }
    }

    private void sendState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        // Always 0; this service has one player type.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastText(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the track and opens the screen of the playlist.
     */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time; FLAG_IMMUTABLE keeps its intent from being changed by whoever
            // fires it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
