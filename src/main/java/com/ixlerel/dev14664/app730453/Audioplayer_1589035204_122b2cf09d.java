package com.ixlerel.dev14664.app730453;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the row-click and the
 * row-context-menu listener of PlaylistAdapter; refreshPlaylistAdapter passes this instance for
 * all of those roles.
 */
public class Audioplayer_1589035204_122b2cf09d extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * One static helper shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Key for the first fully visible row. saveListState writes it on every pause and on refresh,
     * and restoreListScroll reads it whenever the adapter is refreshed; it lives in this
     * activity's own getPreferences file.
     */
    private static final String LISTINDEX = "listIndex";

    /**
     * Stored by saveListState from the playlist's current index, next to PLAYER_STATE, whenever a
     * playlist exists at pause time.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Holds playlist.state.name(), the enum constant's name, in the same per-activity preferences
     * file.
     */
    private static final String PLAYER_STATE = "playerState";

    /* Analytics */
    private static String getAnalyticsEventName() {
        // Builds the event name from a fixed word: "Audio" lowercased gives "audio", and appending
        // "_event" gives "audio_event"; it is called at each playback, refresh and share action.
        return "Audio".toLowerCase() + "_event";
    }

    /* Context menu groups */
    private static final int RINGTONE = 1;
    /**
     * Group ids pick the action and item ids carry the playlist position. RINGTONE, NOTIFICATION
     * and ALARM are also used as permission request codes by checkPermissionAndSetRingtone. They
     * must stay distinct from each other and from REQUEST_CODE, because onRequestPermissionsResult
     * switches on them.
     */
    private static final int NOTIFICATION = 2;
    /**
     * ALARM (3) closes the run of permission-backed groups 1 to 3; checkPermissionAndSetRingtone
     * maps it to RingtoneManager.TYPE_ALARM once storage access is granted.
     */
    private static final int ALARM = 3;
    /**
     * SHARE (4) and INFO (6) are plain menu groups handled in onContextItemSelected; neither goes
     * through the permission flow, so they only have to differ from the other group values.
     */
    private static final int SHARE = 4;
    private static final int INFO = 6;
    /**
     * Groups 11 to 19 are added per row by onCreateItemContextMenu according to the play, pause,
     * cache and download state; each item's id is the row position, which onContextItemSelected
     * reads back with getItemId.
     */
    private static final int PLAY_NOW = 11;
    private static final int DOWNLOAD_CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_SONG = 14;
    private static final int PLAY_STREAM = 15;
    private static final int PAUSE_SONG = 16;
    private static final int STOP_SONG = 17;
    private static final int RESET_TRACK_DATA = 18;
    private static final int DELETE = 19;

    /* Dialogs */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. They reuse
     * the numbers 2 and 3 of NOTIFICATION and ALARM without conflict, because dialog ids and menu
     * group ids are separate spaces. Showing GETTING_TRACK_INFO_DIALOG is what starts a metadata
     * fetch, and TRACK_INFO_DIALOG displays the collected text.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /* Request code for the write settings screen */
    private static final int REQUEST_CODE = 50;

    /* Fields */
    private int toolbarSwatchColor;  // used for music controls bar color
    /**
     * Written by setTrackTitle even when the title view is not bound. updateSeekBar and
     * AudioServiceReceiver compare it with the no_track string to decide whether to overwrite or
     * blank the title, and it is saved under "StatusText" across recreation.
     */
    private String statusText; // last text shown as the track title
    /**
     * Set from the binder in onServiceConnected. onStop unbinds but keeps this reference, and only
     * onDestroy sets it back to null, so every use checks it for null rather than relying on
     * audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound turns true in onServiceConnected; cacheBindPending turns true as soon as
     * onStart calls bindService, so a second onStart before the callback does not bind twice.
     * onStop unbinds when either is set and clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Bound cache service used for direct calls; when it is null the context menu sends AudioCache
     * action intents through startService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheTask pendingMetadataTask;

    /**
     * True when the resource arrays need the playlist manager to expand them. It chooses between
     * loading the saved JSON in onCreate and building the list directly from resources, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected, or refreshPlaylistAdapter run with a connected
     * service, plays row 0 if nothing is playing. Both clear it once they have decided, so the
     * start happens at most once; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands back a non-configuration instance and reset on the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu has not been built yet or
     * needRefreshAction removed the action; startRefreshAnimation and stopRefreshAnimation work
     * through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the animation once refreshMenuItem is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists,
     * set in onCreate and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text;
     * -1 marks it as not yet looked up.
     */
    int appNameId = -1;
    /**
     * pendingType holds the requested sound kind (RINGTONE, NOTIFICATION or ALARM) and
     * pendingIndex the playlist row while a permission dialog or the write-settings screen is
     * open. -1 in both means nothing is pending, and every decline, cancel or result path resets
     * them to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * A single toast reused by showToast, so quick repeated taps replace the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls. applyThemeColors replaces both in onCreate and again when the
     * toolbar swatch is ready, and the shuffle and repeat indicators switch between them to show
     * on and off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * audioServiceBound is set by onServiceConnected and cleared by onServiceDisconnected or
     * onStop. bindPending marks a bindService call still waiting for its callback, so onStart and
     * playTrackAt do not bind again, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches checked both when the row context menu is built and again when an item is
     * chosen, so turning one off hides the entry and also ignores a selection from a menu built
     * earlier.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Toggled on each blink tick; the tick applies the current value to the time label and then
     * flips it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper;
     * onMetadataLoaded and onPrepareDialog use it to run dialog work after the current call
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown in the adapter. It is replaced as a whole when the manager loads or expands a
     * list, and it becomes the very object the service holds when onServiceConnected adopts the
     * service copy.
     */
    private Playlist playlist;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type throws ClassCastException here. The code below
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist handoff below, so it reflects whether the service was
            // already playing this list when the connection arrived.
            updateSeekBar();

            // Reconnecting to a service that is paused on this list starts the blinking of the
            // current-time label again.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // take the service playlist if it is the same one, otherwise give it ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSameAs ours, so we adopt
                // the service's object and both sides share one current index and order; it holds
                // a different non-empty list, which is left alone; or it holds none or an empty
                // one, so ours is handed over. In the two changing cases the start position is
                // reset and continued playback turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0; // set position to zero
                        audioService.setContinuePlayback(false);

                        // Replace adapter's playlist with new playlist from AudioService
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // A row requested by the launching intent takes precedence over autoPlayPending.
                // For example AutoPlayTrack=3 plays row 3 and resets autoPlayTrack to -1; both
                // flags are cleared so refreshPlaylistAdapter does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences first, falling back to the playlist
            // or service values only when no preferences file is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance and
            // bindPending is left as it was.
            audioServiceBound = false;
        }
    };

    /**
     * Class for interacting with the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same ServiceBinder cast as the audio connection. selectFile is called before
            // loadAndMerge, which receives this activity's own cache file name; later cache
            // lookups from CacheSyncTask and the context menu go through this instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1589035204_122b2cf09d_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingMetadataTask = null;
        }
    };

    /**
     * At most one sync runs at a time: AudioCacheServiceReceiver starts a new one only when this
     * is null or finished, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache state of the playlist tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by the receiver before execute(); doInBackground and onPostExecute reach the
         * activity's playlist, services and list view through it, including from the worker
         * thread.
         */
        Audioplayer_1589035204_122b2cf09d activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true as soon as any cache record is changed; onPostExecute redraws the list
            // only in that case.
            boolean isCachedTracksChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is sampled once per run, so every track in this pass is judged
                // against the same Wi-Fi and mobile state.
                boolean isWiFi = ConnectionUtils.isWifiConnected(),
                        isMobile = ConnectionUtils.isMobileConnected(),
                        isPlaylist = false;
                // Placeholder used when the service plays another list, so isSameTrack below
                // always has a non-null item to compare against.
                AudioItem currentTrack = AudioItem.empty();

                if (activity.audioService != null) {
                    // Only when the service holds this list is its current item treated as the
                    // current track of these rows.
                    isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    // isCancelled is checked for every row, so the cancel from onStop ends the
                    // pass at the next item.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned record stays pinned only while on Wi-Fi with its file
                                // present. For example, a pinned track while on mobile data, or
                                // one whose file was deleted, is unpinned and counts as a change.
                                if (cacheItem.pinned) { // should be cached
                                    if (!(isWiFi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        isCachedTracksChanged = true;
                                    }
                                } else { // not pinned
                                    // An unpinned DOWNLOADED record is pinned again on Wi-Fi with
                                    // its file present and otherwise reset to NONE; both outcomes
                                    // count as a change. Records in other states are left alone
                                    // here.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) { // previously cached
                                        if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        isCachedTracksChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // With a mobile connection a QUEUED record starts downloading, but
                                // only for cacheable items that are not live streams.
                                if (isMobile && status == CacheItem.CacheStatus.QUEUED) {
                                    // Start queued item
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // if not playlist or current track
                                    boolean fixStatus = !(isPlaylist && isCurrentTrack);
                                    if (fixStatus) { // stopped?
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        isCachedTracksChanged = true;
                                    }
                                }
                            }

                            // The current track's status is overwritten from the player on every
                            // pass: STREAMING while playing a stream, PLAYING while playing
                            // otherwise, PAUSED while paused. A stopped player leaves the record
                            // as it is. The playing and paused cases always report a change, so
                            // the list is redrawn after each such pass.
                            if (isPlaylist && isCurrentTrack) { // Always update current track status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    isCachedTracksChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    isCachedTracksChanged = true;
                                }
                            }
                        }
                    }
                } else { // Work with playlist only
                    // Without a player reference only the pin and DOWNLOADED checks run; queued
                    // downloads and playing marks are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) { // should be cached
                                    if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A pinned record on Wi-Fi with its file present needs no
                                        // change and is skipped without counting.
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else { // not pinned
                                    // Unpinned records that are not DOWNLOADED are skipped, so
                                    // only the two cases below reach the change count.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // previously cached
                                    if (isWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                isCachedTracksChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return isCachedTracksChanged;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls onCancelled instead of this method for a cancelled task; the
            // isCancelled check, the change flag and a non-null list view together decide whether
            // rows are redrawn.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Blinks the current time while paused */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if blinkVisible is true and hides it otherwise, then
                // flips the flag, so successive ticks alternate; with no label the tick does
                // nothing, not even flip.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself on the seek bar every 1000 ms while the service reports playing,
            // so the loop ends on its own after a pause or stop; updateSeekBar starts it,
            // including when the Playing broadcast calls updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Check that the parent activity is still reachable.
     *
     * @return true or false depending on result
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentHelper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get the class names in the Apptype parent hierarchy.
     *
     * @return array of class names in the parent hierarchy of the current activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the string-array resource activity_000_classes rather than being
        // worked out from the code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the current activity title for analytics tracking.
     *
     * @return string containing current activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589035204_122b2cf09d_activity_title);
    }

    /**
     * Set the content view.
     */
    @Override
    protected void setContentView() {
        // Inflates audio_main, which must provide the recycler view that onCreate uses without a
        // null check, plus the optional control stub and ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override: nothing runs when the user leaves, and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set up the music controls and the playlist, restoring any saved track info state.
     *
     * @param savedInstanceState Bundle to be examined.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all four receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589035204_122b2cf09d_activity_title);

        // Inflate ViewStub for music controls and get views
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of being renamed.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; it repeats the lookup if these are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other controls only need the shared click listener, so they stay local; onClick
        // tells them apart by view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so item updates need not relayout the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the keys written by onSaveInstanceState. restoringTrackInfo becomes true when
        // the info dialog was open or a fetch was under way, and that later forces a maximum age
        // of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back at once, before the service connects and updateSeekBar
            // decides whether to replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent and the track to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a valid row is played once a playlist and the service
            // are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load the playlist, accepting a saved copy up to 24 hours old unless track info is involved
        if (!Audioplayer_1589035204_122b2cf09d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589035204_122b2cf09d_track_types, R.array.Audioplayer_1589035204_122b2cf09d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // don't add Refresh unless playlist is expandable
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // create a playlist from the resource arrays
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.basePath = "Audioplayer_1589035204_122b2cf09d/playlist_0";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audioplayer_1589035204_122b2cf09d_track_files, R.array.Audioplayer_1589035204_122b2cf09d_track_titles,
                        R.array.Audioplayer_1589035204_122b2cf09d_track_descriptions, R.array.Audioplayer_1589035204_122b2cf09d_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the flags came from the bundle; on a first launch while the manager
            // is busy they are computed here, and the refresh action is kept only for an
            // expandable list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589035204_122b2cf09d_track_types, R.array.Audioplayer_1589035204_122b2cf09d_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Before the menu exists this only records startProgressWhenReady, and
            // onCreateOptionsMenu then starts the spinner.
            if (Audioplayer_1589035204_122b2cf09d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allows user to update volume control music stream with the device volume buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests the content ad now; onDelayedAdLoad repeats the same call.
        LinearLayout mContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, mContentAdLayout);

        // Rotation is read from the default display and stored; a null display leaves -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's own toolbar colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Apply theme colors.
     *
     * @param toolbarSwatchColor The color from the toolbar art.
     */
    private void applyThemeColors(final int toolbarSwatchColor) {
        // -1 means no swatch. Because -1 is also the int form of opaque white (0xFFFFFFFF), a pure
        // white swatch takes this theme branch as well.
        if (toolbarSwatchColor == -1) { // autoColored, use original theme values
            // A theme without the toolbar_theme attribute yields 0, and primaryColor then keeps
            // its previous value.
            final int toolbarSwatchTextId = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarSwatchTextId != 0) {
                final int swatchPrimaryTextColor = DisplayUtils.getThemeTextColor(this, toolbarSwatchTextId);
                primaryColor = DisplayUtils.getPrimaryColor(swatchPrimaryTextColor);
            }
        } else {
            primaryColor = toolbarSwatchColor;
        }
        // secondaryColor starts equal to primaryColor and is then derived from the theme text
        // color and the primary color when the attribute exists; without it both stay the same.
        secondaryColor = primaryColor; // initially the same color

        final int toolbarSwatchTextId = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarSwatchTextId != 0) {
            final int swatchPrimaryTextColor = DisplayUtils.getThemeTextColor(this, toolbarSwatchTextId);
            secondaryColor = DisplayUtils.getSecondaryColor(swatchPrimaryTextColor, primaryColor);
        }

        // apply theme and toolbar swatch colors correctly to all involved views
        final ImageView controlsPlay = (ImageView) findViewById(R.id.play);
        if (controlsPlay != null) {
            controlsPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView controlsPause = (ImageView) findViewById(R.id.pause);
        if (controlsPause != null) {
            controlsPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchTakenColor, final int toolbarSwatchColor) {
        // toolbarSwatchTakenColor is -1 when no color was taken, and then the controls bar keeps
        // its background. The second color is always passed on, and -1 there makes
        // applyThemeColors use the theme.
        if (toolbarSwatchTakenColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchTakenColor;

            // apply the background color to the music controls
            LinearLayout mLayoutControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mLayoutControls != null) {
                mLayoutControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(toolbarSwatchColor);
    }

    /**
     * Connect activity with music service
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed while the activity was hidden is
        // picked up.
        playbackType = PodcastPreferences.getPlaybackType(this);

        // bindPending stops a second bind while the first is still waiting for onServiceConnected;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app730453.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Same guard for the cache service; onStop unbinds when either flag is set.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.ixlerel.dev14664.app730453.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters and nulls each
        // one, so every start registers a fresh receiver. LocalBroadcastManager keeps these
        // broadcasts inside the app process.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app730453.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app730453.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app730453.AudioCache.broadcast.STATUS_CHANGE");
            // Nine actions in all: STATUS_CHANGE plus the eight suffixes, for example
            // "...AudioCache.broadcast.DOWNLOADED". Every one of them reaches
            // AudioCacheServiceReceiver and can start a CacheSyncTask.
            for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
                intentFilter.addAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast." + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Before the service connects this shows the idle no-track state; onServiceConnected calls
        // it again with the service available.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. Status EXPANDED starts a new expansion, SAVED
        // reloads the JSON with the 24-hour age limit, and any other status does nothing.
        // onRestart runs before onStart, which registers the receiver that takes the answer.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audioplayer_1589035204_122b2cf09d_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save last position in the list in the event activity closes.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and, when a playlist exists, its state and current index on every
        // pause.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, mContentAdLayout);
    }

    /**
     * Save the playlist, disconnect from the service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is written only for expandable playlists and only while the manager is idle, so
        // no save is sent while a load or expansion is still in progress.
        if (playlistExpandable && !Audioplayer_1589035204_122b2cf09d_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker; the loop also checks isCancelled, and
        // onPostExecute is not called for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a connection handed to bindService is unbound; unbindService on one that never was
        // throws IllegalArgumentException.
        if (audioServiceBound || bindPending) {
            // Detach our existing connection, or the bind still waiting for it.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        // Same rule as the audio connection: unbind whenever a bind was made, then clear both
        // flags so onStart binds again.
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }

        // Each receiver is unregistered and nulled, which is what lets onStart register a new one.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The seek bar and title view are dropped so updateSeekBar, setTrackTitle and the Stopped
        // broadcast look them up again; statusText is kept.
        titleView = null;
        seekBar = null;

        // A running refresh spinner is stopped here; with the receivers gone, the manager's answer
        // is not received until the next start.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // Cancels a running metadata fetch and clears its item, so nothing restarts the fetch; the
        // service reference is dropped last, before super.onDestroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and playlist state so that it can be restored in {@link #onCreate}.
     *
     * @param outState saves dynamic variables
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is set while a fetch is pending and cleared when it ends, so its presence
        // in the bundle tells onCreate that the progress dialog was up.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full list. The base list is
     * handed over through the manager's static setCurrentPlaylist before startService. Because
     * SAVE_AFTER_EXPANDING is true, the result is saved to the same JSON file that loadPlaylist
     * reads. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Uses the application context, so the service start does not depend on this activity
        // instance.
        Intent intent = new Intent("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589035204_122b2cf09d_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.basePath = "Audioplayer_1589035204_122b2cf09d/playlist_0";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        // The base list carries only the base path and modes; the track arrays travel as resource
        // ids in the extras, and the list reaches the manager through the static
        // setCurrentPlaylist rather than through the intent.
        Playlist basePlaylist = playlistExpander.build();
        Audioplayer_1589035204_122b2cf09d_PlaylistManager.setCurrentPlaylist(basePlaylist);

        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audioplayer_1589035204_122b2cf09d_track_files);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audioplayer_1589035204_122b2cf09d_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1589035204_122b2cf09d_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1589035204_122b2cf09d_track_types);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1589035204_122b2cf09d_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED, an ERROR broadcast with
        // ERROR_EXPANDING, or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Set the appropriate playlist in the RecyclerView adapter.
     */
    private void refreshPlaylistAdapter() {
        // Without a recycler view there is nothing to show, and the autoplay checks below are
        // skipped as well.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context and as both row listeners;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) { // first time, create and attach adapter
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1589035204_122b2cf09d);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListState, or row 0 when none was saved.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested row is played only when the service is stopped, or paused on a different
            // list; if the service is playing anything or paused on this list, the request is
            // dropped. For example, paused on this list with autoPlayTrack 2, nothing plays and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                // Play the track requested if not already playing
                final boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested row, row 0 is started under the same conditions, and only
                // when autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }

                // Play the first track if none is playing
                final boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared whether or not playback started, so later refreshes do not try again.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(final int position) {
        // save track to playlist
        if (playlist != null) {
            // The current index is set before the list is handed to the service, so the service
            // receives the chosen row already selected.
            playlist.setCurrentIndex(position);
        }

        // service mode
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; without an item or a connected
        // service nothing is sent, though the index above has already changed.
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives this activity's playlist object itself, with start position 0
            // and continued playback off.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            // The play action names the row in TRACK_INDEX; startService delivers it even if the
            // binding has not finished.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app730453.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // When not bound yet, the same intent is used to bind; otherwise the seek bar is
            // refreshed at once.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file rather than getPreferences, so REPEAT_MODE and PLAYLIST_MODE
        // are shared with any screen opening the same name, unlike the per-activity list position.
        return getSharedPreferences("com.ixlerel.dev14664.app730453.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        // The new mode goes to the service, the playlist, the indicator and the stored preference;
        // commit writes synchronously, so getRepeatMode reads it back at once. A null or empty msg
        // skips the toast, which is how the menu entries call it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        // Shuffling happens at the moment the mode is switched on; switching to SEQUENTIAL only
        // sets the flag here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list gets the same mode. It is shuffled again only when sharesOrderWith
        // reports that it does not already share an order with ours; with no activity playlist it
        // is always shuffled.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win. loadRepeatModePref returns null only when the preferences file is
        // unavailable, because a missing key defaults to OFF, so the playlist and service
        // fallbacks apply only in that case.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: a stored value, which defaults to SEQUENTIAL when absent, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // for example after a constant is renamed.
            final String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Same rule for shuffle: a stored text that is not a ShuffleMode name makes valueOf
            // throw.
            final String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity class, so each player screen keeps its own
        // scroll row; the default is row 0.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save list index and your selected list item for use when you return.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, and row 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when shareMenuVisible is true
        // and removed otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable lists; holding the item lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(menuId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                // Each repeat mode checks its matching entry; an unmatched mode keeps the off
                // entry.
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(menuId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Manage menu item selections
     *
     * @param item the menu item selected
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast, without looking at the player.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll row is saved before expanding, so restoreListScroll returns to it when
            // the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat entries are handled only with a playlist; otherwise handled stays false and
            // super receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The player's text comes first: with a prepared service the now-playing text is used
            // unless it is the generic no_track string, and web items get their URL appended, for
            // example the listening_to text for "Song" followed by a space and the stream URL.
            case R.id.share: { // item in options menu
                String shareText = "";

                // when already playing, use current track and station info
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else { // when not playing, use information from playlist
                    // When the player is not prepared, the playlist's current item is described
                    // instead, as long as a row is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                // if all else fails, still allow sharing the app
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameId));
                }
                // create the send intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // start the activity
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode changes the item also
            // goes to super.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop is sent through startService and counts as handled even when there is no
            // service.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and isSameAs reports that the service holds this list; most
        // playback controls branch on it.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Positions outside the playlist produce no entries. Every item's id is the row position,
        // which onContextItemSelected reads back with getItemId, while the group id picks the
        // action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // handle user action
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Playback and cache entries, each offered only where its handler acts on this row.
            if (item != null) {
                // isCurrent requires the service to hold this list with this row current; cached
                // needs both the downloaded flag and the file on disk; downloading covers QUEUED
                // and DOWNLOADING.
                boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                boolean playing = isCurrent && audioService.isPlaying();
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
                boolean cached = cacheItem.downloaded && cachedFileExists(cacheItem.fileName);
                boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED
                        || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
                // Exactly one play entry is added: pause while this row plays, play for assets or
                // cached files, and play-stream otherwise.
                if (playing) {
                    menu.add(PAUSE_SONG, position, 0, R.string.audio_context_menu_pause);
                } else if (item.isAsset() || cached) {
                    menu.add(PLAY_SONG, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(PLAY_STREAM, position, 0, R.string.audio_context_menu_play_stream);
                }
                // Stop appears while this row is playing or paused.
                if (playing || (isCurrent && audioService.isPaused())) {
                    menu.add(STOP_SONG, position, 0, R.string.audio_context_menu_stop);
                }
                // Play-now and download are offered only for cacheable, non-live items that are
                // neither cached nor already downloading; cancel needs the bound cache service,
                // and delete needs a cached file.
                if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
                    menu.add(DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
                // Resetting track data needs the service and either this row being current or some
                // saved progress.
                if (audioService != null && (isCurrent || cacheItem.progress > 0)) {
                    menu.add(RESET_TRACK_DATA, position, 0, R.string.audio_context_menu_reset_track_data);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Get the item id
        int id = item.getItemId();
        // Items added by this activity carry a valid row position as id, so -1 goes to super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Get the group id
        int groupId = item.getGroupId();
        switch (groupId) {
            case INFO:
                // INFO only stores the item and shows the progress dialog; onPrepareDialog starts
                // the actual fetch from trackInfoItem.
                AudioItem audioItem = (playlist != null ? playlist.getItem(id) : null);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                break;
            case RINGTONE:
                if (ringtoneEnabled) {
                    // On API 23 and later without the write-settings grant, the settings screen
                    // comes first and onActivityResult resumes the request; otherwise the storage
                    // permission check runs directly. The other two sound types follow the same
                    // path.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE, id);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE, id);
                    }
                }
                break;
            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(NOTIFICATION, id);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION, id);
                    }
                }
                break;
            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(ALARM, id);
                    } else {
                        requestWriteSettingsThenSet(ALARM, id);
                    }
                }
                break;
            case SHARE:
                if (shareEnabled) {
                    // A missing row or playlist gets an error toast and no intent is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String shareText = buildShareText(selectedItem);

                            // just share the app if all else fails
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }
                            // create the send intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and lets the cache service start playback through a
            // PendingIntent for AudioService's PLAY action, carrying the row, player type,
            // playlist id, manager prefix and title, plus a nested PendingIntent that loads the
            // playlist JSON. Each PendingIntent takes its own RequestCodes.next() value, so they
            // stay distinct.
            case PLAY_NOW: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent audioServiceIntent = new Intent("com.ixlerel.dev14664.app730453.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TRACK_INDEX", id);
                        audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589035204_122b2cf09d_PlaylistManager.getPrefix());
                        // The title extra is added only for a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audioplayer_1589035204_122b2cf09d_PlaylistManager.buildLoadIntent(this, "Audioplayer_1589035204_122b2cf09d_playlist.json");
                        audioServiceIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                audioServiceIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent is sent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev14664.app730453.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY_INTENT", playIntent);

                                this.startService(intent);
                            }

                            // analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Play and play-stream both take the same path through playTrackAt.
            case PLAY_SONG:
                playTrackAt(id);

                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PLAY_STREAM:
                playTrackAt(id);

                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this list and this row is current, so a menu
            // opened earlier for another row does nothing.
            case PAUSE_SONG:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0; // reset position for next play
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // Stop uses the same check as pause and also resets the start position before sending
            // the stop action.
            case STOP_SONG:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0; // reset position for next play
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current row the player seeks to 0 and the cached progress is zeroed; for any
            // other row only the cached progress is zeroed, which needs the bound cache service.
            // The list is redrawn only if something was reset.
            case RESET_TRACK_DATA: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    boolean refresh = false;
                    if (isPlayingList && playlist.isCurrentIndex(id)) {
                        // reset the current progress of the playing track
                        audioService.startPosition = 0; // reset position for next play
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        refresh = true;
                    } else {
                        // just reset the track progress in cache service
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to the bound cache service, or as a DELETE intent when
            // unbound.
            case DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev14664.app730453.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", selectedItem.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Same cacheable and non-live check as when the entry was offered, with AUTOPLAY false
            // on the intent path.
            case DOWNLOAD_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev14664.app730453.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; there is no intent path for it.
            case CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void checkPermissionAndSetRingtone(final int type, final int index) {
        // The request is stored first because the rationale dialog and the permission result carry
        // only the type, and the row is read back from pendingIndex.
        pendingType = type;
        pendingIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked here; the request code passed on is the type itself
        // (1, 2 or 3), which onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the dialog explains first: OK requests the
            // permission with pendingType as the code, while Cancel, Back or an outside tap clear
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before requesting it.
                showRequestDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1589035204_122b2cf09d.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission held, the type maps to a RingtoneManager constant, for example
            // NOTIFICATION (2) to TYPE_NOTIFICATION, and the request ends.
            switch (type) {
                case RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showRequestDialog(final String msg,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the
        // separate cancel listener covers Back and outside taps.
        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This method is called when the answer arrives for the permission dialog presented to
        // the user.
        switch (requestCode) {
            // grantResults is empty when the request was interrupted, which counts as a denial.
            // The row comes from pendingIndex, set when the request began.
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to super.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsThenSet(final int type, final int index) {
        // Stores the request so onActivityResult can resume it; OK opens the system write-settings
        // screen for this package with REQUEST_CODE, and any other choice clears it.
        pendingType = type;
        pendingIndex = index;

        // Explain to the user why the write settings permission is needed before opening the settings.
        showRequestDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app730453"));
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // && binds tighter than ||, so this reads: below API 23, or API 23 and up with
        // Settings.System.canWrite. For example API 22 gives true, and API 26 without the grant
        // gives false.
        return (Build.VERSION.SDK_INT < 23) || Build.VERSION.SDK_INT >= 23
                && Settings.System.canWrite(this);
    }

    /**
     * Text of the track info dialog, filled by onMetadataLoaded or the track callbacks, read by
     * onPrepareDialog and saved across recreation; an empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the item whose info is being fetched; trackInfoScrollY is the dialog's
     * scroll offset, saved and restored with the activity.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;

    /**
     * The inflated dialog content, set when onCreateDialog builds the info dialog.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until OK or cancel; onSaveInstanceState uses
     * it to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, kept so onDestroy and the progress dialog's cancel can stop it.
     */
    MetadataTask metadataTask;

    /**
     * The stream URL whose last metadata fetch failed; volatile, so a write on one thread is
     * visible to later reads on another.
     */
    volatile String lastFailedStreamUrl;

    void onMetadataLoaded(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are cleared at once on the calling thread; the dialog work is posted
        // to the main handler, so the view changes run on the main thread whichever thread calls
        // this.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // For real metadata the song title is appended after two line separators, for
                    // example "Station" and "Tune" give "Station\n\nTune" where the separator is
                    // \n; the status section lists online state, current and unique listeners,
                    // peak, maximum and bitrate on five lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Null or empty metadata leaves only the item title and an empty status
                        // section, which onPrepareDialog hides.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // shared
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastFailedUrl(item.url);
                }
            });
        }
    }

    private boolean isDifferentFromLastFailedUrl(final String url) {
        // A null URL counts as not different; with no failed URL recorded, any non-null URL counts
        // as different.
        if (url != null) {
            return !url.equals(lastFailedStreamUrl);
        }
        return false;
    }

    /**
     * The track info callbacks call these. The fetch is over: like onMetadataLoaded,
     * this clears metadataTask and trackInfoItem.
     */
    static void clearPlaybackState(final Audioplayer_1589035204_122b2cf09d activity) {
        activity.metadataTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * onPrepareDialog fills the views from the fields when dialog 2 is shown; new texts start at
     * the top.
     */
    static void updateTrackInfoViews(final Audioplayer_1589035204_122b2cf09d activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A track info dialog built before is dropped, so showDialog builds it again and
     * onPrepareDialog shows the fields of the new values.
     */
    static void showTrackInfoFields(final Audioplayer_1589035204_122b2cf09d activity) {
        activity.removeDialog(TRACK_INFO_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            // The inflated content is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK or cancel end the showingTrackInfo state.
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Cancelling the progress dialog cancels the fetch, clears the item and removes
                // the dialog, but only while a task is recorded.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Update Track Info from User Selection
     *
     * @param id     of dialog id to update
     * @param dialog to update
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // showDialog calls this each time a dialog is shown, and the managed-dialog restore after
        // recreation does too, so showing the progress dialog is what starts the fetch, and after
        // a rotation starts it again.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Fields are filled only while showingTrackInfo is set and the view exists. Each of
            // the five sections is shown when its text is non-empty and has its heading, divider
            // and text set to GONE otherwise; an empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for fresh info or the restored offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The item is read once; each branch below either starts a task recorded in
            // metadataTask or reports at once through onMetadataLoaded.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by URL through TrackCallbacks; other items read the
                // file's tags.
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastFailedStreamUrl is not fetched again; the dialog is fed
                    // empty metadata instead.
                    if (isDifferentFromLastFailedUrl(item.url)) {
                        trackInfoItem = item;

                        // The load listener keeps a failed stream's URL in lastFailedStreamUrl.
                        TrackCallbacks trackCallbacks = new TrackCallbacks(new Audioplayer_1589035204_122b2cf09d_TrackLoadListener(this, item));
                        metadataTask = trackCallbacks;
                        trackCallbacks.execute(item.url);
                    } else {
                        // A URL that failed last time is not fetched; onMetadataLoaded runs
                        // straight away with empty metadata.
                        onMetadataLoaded(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // The file's tags (artist, album, year) go to the details callback.
                    final DetailsCallback detailsCallback = new Audioplayer_1589035204_122b2cf09d_TrackDetailsCallback(this, item);
                    // Assets are opened under the playlist folder when one is set: folder "audio"
                    // and URL "a.mp3" give "audio/a.mp3"; without a folder the URL itself is the
                    // asset path.
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(detailsCallback);
                        metadataTask = assetMetadataTask;
                        try {
                            String audioItemUri = item.url;
                            // A progress dialog restored while the list still loads has no playlist.
                            final String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioItemUri = audioFolder + "/" + audioItemUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioItemUri);
                            assetMetadataTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onMetadataLoaded(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items go through CacheLoaderTask with their URL.
                        CacheLoaderTask cacheLoaderTask = new CacheLoaderTask(detailsCallback);
                        metadataTask = cacheLoaderTask;
                        cacheLoaderTask.execute(item.url);
                    }
                }
            } else {
                // With no item, for example after it was cleared, the progress dialog is removed
                // on the next main-loop turn rather than during its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    //////////////// Ringtone ////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: a granted permission resumes the pending request
        // through the storage check, a refusal drops it. Other request codes only go to super.
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkPermissionAndSetRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE has no phone radio; without a TelephonyManager the
        // method answers true.
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Set sound file from Web or Storage as ringtone or alarm/notification sound.
     *
     * @param index which set the ringtone, notification, or alarm sound
     * @param type  the type of sound ringtone, notification, or alarm
     */
    private void setRingtoneOrSound(int index, final int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) // if external storage is available
        {// if playlist is not null
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // check if the phone has voice telephony otherwise inform user they cannot select ringtone
                        boolean hasVoiceTelephony = hasVoiceTelephony();
                        // Reduces to hasVoiceTelephony || type != TYPE_RINGTONE; for example a
                        // device without a phone radio may still set an alarm or notification
                        // sound.
                        if (hasVoiceTelephony
                                || (!hasVoiceTelephony && type != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, the playlist folder for asset paths and the type go to
                            // SetRingtoneService; the service's RINGTONE_SET and ERROR broadcasts
                            // reach SetRingtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // put the AudioItem
                            ringtoneIntent.
                                    putExtra("com.ixlerel.dev14664.app730453.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // put the playlist folder for use with Asset URIs
                            ringtoneIntent.putExtra("com.ixlerel.dev14664.app730453.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // put the ringtone type so we know which one to install
                            ringtoneIntent.putExtra("com.ixlerel.dev14664.app730453.SetRingtoneService.RINGTONE_TYPE", type);
                            // start the service
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // inform the user that their external storage is not available and they cannot set ringtone
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Throws IllegalArgumentException for anything but the three RingtoneManager types; every
        // caller here passes one of those.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or unmounted storage gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Prepare sharing a relevant text message with playlist.
     *
     * @param item to be shared
     * @return the text
     */
    private String buildShareText(final AudioItem item) {
        // Builds "title (album, artist, year)" with missing parts dropped, for example title "T",
        // artist "A" and year "1999" give "T (A, 1999)". Web items get a space and the URL
        // appended, and an item without a title uses its URL alone. An empty fragment is still
        // passed to the listening_to format.
        String fragment = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    fragment = title + " (";
                    if (hasAlbum) {
                        fragment += album;
                        if (hasArtist) {
                            fragment += ", " + artist;
                        }
                        if (hasYear) {
                            fragment += ", " + year;
                        }
                    } else if (hasArtist) {
                        fragment += artist;
                        if (hasYear) {
                            fragment += ", " + year;
                        }
                    } else if (hasYear) {
                        fragment += year;
                    }
                    fragment += ")";
                } else {
                    fragment = title;
                }

                if (item.isWebUrl()) {
                    if (fragment.length() > 0) {
                        fragment += " ";
                    }
                    fragment += item.url;
                }
            } else {
                final String stream = item.url;
                if (stream != null && stream.length() > 0) {
                    fragment = item.url;
                }
            }
        }

        return getString(R.string.listening_to, fragment);
    }

    /**
     * Handles a click on a View.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands our playlist to the service and plays its current index, or 0 without a
            // playlist; PLAYER_TYPE 0 matches the bind intent in onStart.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // reset position for next play
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev14664.app730453.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14664.app730453.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it follows the preference rather than the
                // playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (getRepeatMode()) {
                    case OFF: // switched to current
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // switched to ALL
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // switched to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Start an animation on the Refresh action item.
     */
    private void startRefreshAnimation() {
        // With the menu item present, the progress layout replaces its icon; otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop animation on the Refresh action item.
     */
    private void stopRefreshAnimation() {
        // Also clears the remembered request, so a menu built later does not start a spinner for a
        // finished refresh.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Check to see if we need to set up the progress bar
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view is not bound, when nothing
                    // was shown yet, or when it still shows the generic no_track text.
                    if (titleView == null // if we don't have the title text yet
                            || statusText == null // or views were rebound
                            || statusText.equals(getString(R.string.no_track))) { // or generic title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, and the bar shows 0.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Push update every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else { // Purge leftover state
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call. Only user drags seek, and only
                // while this list is playing, while the label follows the drag even when no seek
                // is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Seek only when the seekbar is repositioned manually
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else { // Purge leftover state
                // Idle state: disabled bar, zero times, play button shown, no_track title, no
                // blinking, and all rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////// Playlist service communication /////////////

    private void loadPlaylist(long maxAgeMillis) {
        // The manager gets the file name and the age limit; it answers with PLAYLIST_LOADED, or
        // with PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an expansion.
        final Intent intent = new Intent("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589035204_122b2cf09d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589035204_122b2cf09d_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Save the playlist in JSON format to persistent storage.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589035204_122b2cf09d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589035204_122b2cf09d_playlist.json");
        // Same handoff as expandPlaylist: the list goes through the manager's static
        // setCurrentPlaylist before the service is started, and the file name matches the one
        // loadPlaylist reads.
        Audioplayer_1589035204_122b2cf09d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign the new list to playlist before calling, so the isEqualTo test
        // compares the service list with newPlaylist itself; when they are equal only the state is
        // copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other list is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the track the
                    // service reports; otherwise the track is looked up in the new list by item
                    // and then by URL. For example, index -1 with the current item found at row 5
                    // selects row 5; a track not found leaves -1, and the index changes only if
                    // isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, and the service then holds it with start
                // position 0; a service with no list also receives it.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False without a bound cache service or a file name; otherwise the file at the service's
        // path must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither action
     * changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app730453.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev14664.app730453.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Takes the manager's load, expand, save and error results; a loaded or expanded list is read
     * from the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update service playlist with this new one if need be
                boolean replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Shuffle and repeat are captured before the swap, so the new list keeps the
                // current choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589035204_122b2cf09d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // share playlist with adapter and update UI, replace old list with new
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the JSON file.
                    savePlaylist();

                    // replace service playlist with updated or expanded version
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // reset position for next play
                    }

                    updateSeekBar();

                    // A service paused on this list makes the time label blink again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built by expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update service playlist with this new one if need be
                boolean replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1589035204_122b2cf09d_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // share playlist with adapter and update UI, replace old list with new
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // replace service playlist with updated or expanded version
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; a missing extra is ignored.
                String status = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only ERROR_EXPANDING
                    // stops the spinner here.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The receiver to listen for audio cache status intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every cache change brings the list up to date. While a sync is pending or running,
            // further broadcasts (its own changes among them) start none.
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // The task is given this activity before execute, because doInBackground reads the
                // playlist and services through that field.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audioplayer_1589035204_122b2cf09d.this;
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * The receiver to listen for audio player status intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // don't do anything unless receiving status for the current playing playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app730453.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app730453.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                AudioService.PlayerState audioServiceStatus = AudioService.PlayerState.valueOf(status);
                switch (audioServiceStatus) {
                    // Preparing shows the service title and the pause button, stops the blinking
                    // and resets progress to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped looks the bar up again because onStop may have dropped it, resets
                    // progress, shows play, and blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // Playing calls updateSeekBar, which also starts the progress loop again.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // refresh buttons as the status changes from audio service
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app730453.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label jump to the broadcast position, which defaults to 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev14664.app730453.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev14664.app730453.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the player is stopped and the title is not
                // no_track; an empty or missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // show empty when going from a track to Stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else { // error fetching data or not available
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev14664.app730453.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev14664.app730453.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is visible only while this list is playing; in every other case play is visible,
        // so exactly one of the two shows when both buttons exist.
        final boolean isPlayingTracks = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTracks) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTracks) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and
            // anything else reset the shuffle drawable with secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // Active modes use primaryColor and OFF uses secondaryColor; ONE_TRACK has its own
            // drawable. In ALL_TRACKS the second setColorFilter replaces the first, so the final
            // tint is primaryColor.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Empty or null messages are dropped; one Toast is created lazily and its text
            // replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String totalTime) {
        // The two time labels are looked up once and cached; onStop does not clear them.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is set before the view check, so the text is remembered and saved even when
        // the title view is missing.
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        if (blinkHelper != null) {
            // Runs only with a bound time label; after the blink stops the label is forced
            // visible, since stopping during a hidden phase would otherwise leave it hidden.
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
