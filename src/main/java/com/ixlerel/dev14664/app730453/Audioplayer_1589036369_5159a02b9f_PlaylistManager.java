/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a named file with Playlist.PlaylistLoader,
 * rejects it when older than a maximum age, and stores the result in the static currentPlaylist.
 * An expand builds a new playlist from four string-array resources plus the current playlist's
 * header fields, replaces currentPlaylist and can then save it; a save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll progress through the static status helpers. A cancel request is caught in
 * onStartCommand before it reaches the queue and flags the active loader and expander, which the
 * worker checks before reporting a result.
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
 * IntentService runs onHandleIntent on a single worker thread in arrival order, while onCreate,
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between those two threads.
 */
public class Audioplayer_1589036369_5159a02b9f_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below is built from this prefix, so they stay distinct
     * from other components' actions.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app730453.Audioplayer_1589036369_5159a02b9f.PlaylistManager.";
	public static String getActionPrefix( ) {
		return ACTION_PREFIX;
	}

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them, each with CATEGORY_DEFAULT added.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast helper depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Key under which the current status name is stored in the PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app730453.Audioplayer_1589036369_5159a02b9f.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives each service instance; load and expand write it, and other classes
     * read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for the latest load or save, so onStartCommand and onDestroy on the main
     * thread can reach it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // Set once a cancel request has been received
    private volatile boolean cancelled;

    /**
     * Stays UNKNOWN until the first setStatus call; broadcastError copies its name into every
     * ERROR broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589036369_5159a02b9f_PlaylistManager() {

        // The string passed to IntentService names its worker thread.
        super("Audioplayer_1589036369_5159a02b9f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // playlistStorage is reused for writes, so this check lets a save in progress finish when
        // the service is destroyed while a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                    playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent cmd, int flags, int startId) {
        // Handle cancel request outside IntentService's queue.
        if (cmd != null) {
            String action = cmd.getAction();
            // Runs on the main thread as soon as the cancel arrives, instead of waiting behind the
            // request the worker is busy with.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation for any
                // loader or expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(cmd, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent cmd) {
        if (cmd == null)
            return;
        final String action = cmd.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = cmd.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = cmd.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null filename produces an ERROR broadcast with status ERROR_LOADING and no
            // filename extra; an empty one includes the empty string.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // Blocks the worker until reading finishes; loadPlaylist sets NOT_FOUND, STALE,
                // ERROR_LOADING or FRESH itself.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                if (!cancelled) {
                    // Continue only if user hasn't cancelled...
                    if (playlistStorage == null || !playlistStorage.isCancelled()) {
                        // ...and neither loading nor expanding was cancelled
                        if (playlistExpander == null || !playlistExpander.isCancelled()) {
                            // EXTRA_STATUS carries the status loadPlaylist left, so a receiver can
                            // tell a missing file (NOT_FOUND) from an old one (STALE).
                            if (playlist == null) {
                                Intent bc = new Intent();
                                bc.setAction(PLAYLIST_NOT_LOADED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                bc.putExtra(EXTRA_STATUS, status.name());
                                // At least tell the caller which file couldn't be loaded.
                                bc.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(bc);
                                return;
                            } else {
                                currentPlaylist = playlist;
                                if (currentPlaylist != null) {
                                    Intent bc = new Intent();
                                    bc.setAction(PLAYLIST_LOADED);
                                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Now let interested components know to retrieve playlist
                                    bc.putExtra(EXTRA_FILENAME, filename);
                                    bc.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                    broadcastManager.sendBroadcast(bc);
                                }
                                return;
                            }
                        }
                    }
                }
                // Cancelled...so broadcast error
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Reached only when one of the three cancel checks above failed; setting
                // CANCELLED_LOADING first makes the ERROR broadcast carry that status.
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once so every later step works on the same source even though currentPlaylist
            // is replaced further down.
            final Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            boolean saveAfterExpanding = false;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = sourcePlaylist.id;
            }

            Playlist expandedPlaylist = null;
            // Each resource id falls back to 0 when its extra is absent.
            int filesResId = cmd.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = cmd.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = cmd.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = cmd.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            saveAfterExpanding =
                    cmd.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final String filename = cmd.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns saving off; a null filename leaves it on, and savePlaylist
            // then reports ERROR_SAVING.
            if ("".equals(filename))
                saveAfterExpanding = false;

            // The cancel arrived before expansion began, so no expander is created and the error
            // is reported once with the source id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                // Reported once; the checks below would report it again.
                return;
            }
            else if (sourcePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // A new expander per request, kept in the field so a cancel from
                    // onStartCommand can reach it while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.name);

                    if (playlistExpander != null) {
                        // The four arrays are passed to expand in this order: files, titles,
                        // descriptions, track types.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);

                        // Copy 4 high-level properties
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.title = sourcePlaylist.title;
                        playlistExpander.basePath = sourcePlaylist.folder;

                        expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // Continue only if expanding wasn't cancelled...
            if (playlistExpander == null || !playlistExpander.isCancelled()) {
                if (expandedPlaylist != null) {
                    // EXPANDED is set before any save; savePlaylist then moves the status to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which becomes
                    // currentPlaylist below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent bc = new Intent();
                        bc.setAction(PLAYLIST_EXPANDED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after AudioService has been handed the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        // Now let interested components know to retrieve playlist
                        bc.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(bc);
                    }
                    // The save runs after PLAYLIST_EXPANDED is sent, so receivers may fetch the
                    // playlist before it is written.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its arguments pass validation.
            setStatus(PlaylistStatus.SAVING);
            // Save separate from expanding
            Playlist srcPlaylist = currentPlaylist;
            String filename = cmd.getStringExtra(EXTRA_FILENAME);
            // If no playlist has been loaded or expanded, currentPlaylist is null and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(srcPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Handled outside IntentService's queue
        }
    }

    /**
     * Returns null when the load is cancelled, the file is missing or stale, reading throws, or
     * conversion fails; the status field records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the file's
                // age.
                long curMillis = System.currentTimeMillis();

                playlistStorage.read(this, filename);
                if (playlistStorage.isCancelled()) {
                    // user cancelled during load
                    return loadedPlaylist;
                } else if (!playlistStorage.hasFailed()) {
                    long ageMillis = curMillis - playlistStorage.savedAt;
                    // maxAge <= 0 turns the age check off. A negative age means savedAt is in
                    // the future, and that counts as stale. Example: maxAge 86400000 and a file 25
                    // hours old gives an age of 90000000, so the file is STALE.
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Conversion happens only for a fresh file, or for any file when maxAge is
                        // 0 or below.
                        loadedPlaylist = playlistStorage.toPlaylist(this);
                        // A file that reads but does not convert is a failed load.
                        setStatus(loadedPlaylist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                        // AudioService is told about the converted playlist before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read failure is logged and reported as ERROR_LOADING, not NOT_FOUND.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes a playlist to a file, then broadcasts PLAYLIST_SAVED, or ERROR on bad arguments or a
     * failed write.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one wrapping this playlist; onDestroy skips cancelling it
        // because the status is SAVING.
        playlistStorage = new Playlist.PlaylistLoader(aPlaylist);
        if (playlistStorage != null) {
            try {
                // Now save playlist
                playlistStorage.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers set the status before broadcastError, because that method reads this field for
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String property, PlaylistStatus aStatus) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(property, aStatus.name());
                // commit writes synchronously, so the new status is on disk before setStatus
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf() throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            retStatus = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, not the service's field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus aStatus = getStatus(ctx);
        return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus aStatus = getStatus(ctx);
        return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so a file saved days ago still loads as FRESH
     * through this intent.
     */
    static Intent createLoadIntent(Context anApp, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, anApp,
                Audioplayer_1589036369_5159a02b9f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589036369_5159a02b9f_PlaylistManager.EXTRA_FILENAME, filename);
        // Passed as a long on purpose, because onHandleIntent reads it with getLongExtra and would
        // ignore an int extra and use the one-day default.
        intent.putExtra(Audioplayer_1589036369_5159a02b9f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent bc = new Intent();
        bc.setAction(PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn this name back into a PlaylistStatus with valueOf.
        bc.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers have to check for
        // each extra before using it.
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }
}
