/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker, and
 * reports each outcome to the app through local broadcasts. Requests arrive as intents with LOAD,
 * EXPAND, SAVE or CANCEL actions. onHandleIntent handles them one at a time, while CANCEL is acted
 * on in onStartCommand so it can reach a loader or expander that is already running. A successful
 * load or expansion becomes the static current playlist, which EXPAND and SAVE then read, so a
 * LOAD or setCurrentPlaylist call must come before either. Every status change is written to
 * private shared preferences, so the static getStatus helpers can report progress without a
 * reference to the service.
 */
package com.ixlerel.dev14664.app730453;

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
 * IntentService hands each started intent to onHandleIntent on one worker thread, in arrival
 * order, and stops itself once the queue is empty.
 */
public class Audioplayer_1589037843_412aa52e51_PlaylistManager extends IntentService {

    /**
     * The name passed to super names IntentService's worker thread.
     */
    public Audioplayer_1589037843_412aa52e51_PlaylistManager() {
        super("Audioplayer_1589037843_412aa52e51_PlaylistManager");
    }

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader; // for both loader and saver
    private volatile Playlist.PlaylistExpander expander;
    // Cancel processing if cancel-intent has been sent
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance that IntentService creates and destroys between
     * batches of requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written to preferences by setStatus; broadcastError and the
     * not-loaded broadcast send this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    //
    // Expose
    //

    static void setCurrentPlaylist(final Playlist playlist) {

        // Sets the playlist that a later EXPAND uses as its origin and a later SAVE writes.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    //
    // Overrides Service
    //

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every outcome is
        // broadcast through it.
        super.onCreate();
        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still reading or expanding.
     */
    @Override
    public void onDestroy() {

        // Pre-flight killing spree, so that everything quits fast
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Finally call super (which will take care of everything else)
        super.onDestroy();
    }

    //
    // Overrides IntentService
    //

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is sent, unlike onHandleIntent, which
        // waits until earlier requests are done.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only this thread is able to set cancelled field
                cancelled = true;
                // The worker may already be running, so cancel its loader directly
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                // or expander
                if (expander != null) {
                    expander.cancel();
                }
                // stop service
                stopSelf();
            }
        }
        // The cancel intent is still queued here; when it reaches onHandleIntent it is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Getting Intent (Action)
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Load path: validate the filename, read and age-check the file, then broadcast either
        // loaded, not loaded or an error.
        if (ACTION_LOAD.equals(action)) {

            // Set first so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            // Get and validate parameters
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // When the extra is missing, the one-day default applies; createLoadIntent always
            // passes 0, which turns the age check off.
            final long myMaxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLIS);

            // broadcastError leaves out a null filename, so an intent without the extra yields an
            // error broadcast carrying only the status.
            if (filename == null || "".equals(filename)) {
                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, myMaxPlaylistAgeMillis);

            // Was process terminated during loader?
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Set status
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Current state!
                    currentPlaylist = playlist;

                    // Fill Intent
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast it!
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Fill Intent
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast it!
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Get playlist
            Playlist playlist, originPlaylist;
            // Taken into a local so a concurrent setCurrentPlaylist cannot swap the origin partway
            // through.
            originPlaylist = currentPlaylist;
            if (originPlaylist == null) {
                // Set status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts name the playlist the expansion started from, even after
            // currentPlaylist is replaced.
            final String originPlaylistId = originPlaylist.id;

            // Get and validate parameters
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still passes this test and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Catches a cancel that arrived before this intent's work began.
            if (cancelled) {

                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originPlaylist.id);
                playlist = null;
                // Reported once; the checks below would report it again.
                return;

            } else if (originPlaylist != null) {

                // Pre-flight checks
                final Resources myResources = getResources();
                if (myResources != null) {

                    // Prepare
                    expander = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.name);
                    if (expander != null) {
                        final String[] rawFiles = myResources.getStringArray(filesResId);
                        final String[] rawTitles = myResources.getStringArray(titlesResId);
                        final String[] rawDescriptions = myResources.getStringArray(descriptionsResId);
                        final String[] rawTrackTypes = myResources.getStringArray(trackTypesResId);

                        // Reads the volatile field once and works through the local from here on.
                        final Playlist.PlaylistExpander myExpander = expander;
                        // The expander takes the origin playlist's details before the
                        // resource arrays are expanded.
                        myExpander.title = originPlaylist.title;
                        myExpander.author = originPlaylist.author;
                        myExpander.description = originPlaylist.description;
                        myExpander.basePath = originPlaylist.folder;

                        // Build
                        playlist = myExpander.expand(
                                rawFiles,
                                rawTitles,
                                rawDescriptions,
                                rawTrackTypes)
                                .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // Was process terminated during expander?
            if (expander != null && expander.isCancelled()) {
                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originPlaylistId);

            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the expanded playlist to the audio service
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Current state!
                    currentPlaylist = playlist;

                    // Fill Intent
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast it!
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs on this same worker after the expanded broadcast, so the final
                // status becomes SAVED or ERROR_SAVING, not EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Set status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Keep a reference to current playlist in memory
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    //
    // Privates
    //

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns the loaded playlist only when the file reads, is not cancelled or failed, passes
        // the age check and converts; otherwise it returns null.
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Measure timestamp before loading and checking
                final long timestampMillis = System.currentTimeMillis();

                // This may throw FileNotFoundException
                loader.read(this, filename);

                // Check for termination
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Check max age?
                    final long myAge = timestampMillis - loader.savedAt;
                    // With maxAge 86400000 and savedAt 90000000 ms before the timestamp, myAge
                    // exceeds maxAge and the file is STALE; a savedAt later than the timestamp
                    // gives a negative age and is also STALE; maxAge 0 skips the check.
                    if (maxAge > 0 && (myAge < 0 || myAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        // A file that reads but does not convert is a failed load.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file is its own status so callers can tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any one of a null playlist, a null filename or an empty filename fails the save before
        // anything is written.
        if (playlist == null || filename == null || "".equals(filename)) {

            // Set status
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Prepare loader for following reuse
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Abort
                return;
            }

            try {
                // This may throw IOException
                loader.write(this, filename);

                // SAVED is persisted before the broadcast, so a receiver calling getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and preferences together; setStatus is only called from the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        // The same preference file and key are read back by the static getStatus.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // Apply changes
                preferencesEditor.commit();
            }
        }
    }

    //
    // Statics
    //

    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Returns UNKNOWN when the key was never written; the stored text comes from name(), so
        // valueOf maps it back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Each of these helpers reads preferences afresh, so they reflect the service's latest
        // status even when no instance is running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service with the LOAD action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589037843_412aa52e51_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, because only a positive maxAge is compared.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Fill Intent
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast it!
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so the caller must call setStatus with the error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Fill Intent
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers should treat the filename and the playlist ID as
        // optional extras.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast it!
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // The action constants below are built from this prefix, so intents built elsewhere with
        // it match the actions this service handles.
        return "com.ixlerel.dev14664.app730453.Audioplayer_1589037843_412aa52e51.PlaylistManager.";
    }

    /**
     * Declared before the action constants so it is initialized before they are built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    // Actions in
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts out
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    // Preferences
    private static final String PREFERENCES_NAME = "com.ixlerel.dev14664.app730453.Audioplayer_1589037843_412aa52e51.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and getStatus reads it.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    // Default maximum age of a playlist file (one day)
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    // Intent extras
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app730453.PlaylistManager.";
    /**
     * Carries the status name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Extra: File where the playlist information is stored
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Extra: Maximum age of playlist file in milliseconds (0 = no age check)
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Extra: Resource ID to an array of strings containing filenames
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * These three extras, like the files extra, each hold a resource ID of a string array passed
     * to the expander.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Extra: If set to True, playlist will be saved to file, if possible
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Extra: Playlist ID
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
}
