/*
 * Loads, expands and saves playlists on an IntentService worker thread. It reports each outcome
 * through local broadcasts and records a status string in shared preferences. onStartCommand runs
 * on the main thread and acts on CANCEL at once, flagging the instance and cancelling the active
 * loader or expander. onHandleIntent then takes LOAD, EXPAND and SAVE one at a time. A static
 * current playlist ties the actions together: a successful load or expand broadcast sets it, and
 * EXPAND and SAVE read it, so they need an earlier load or a setCurrentPlaylist call.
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

public class Audioplayer_1589036644_b470c1b6e8_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.ixlerel.dev14664.app730453";

	private static final String ACTION_PREFIX =
			PACKAGE_PREFIX + ".Audioplayer_1589036644_b470c1b6e8.PlaylistManager";

	private static final String CLASS_NAME = Audioplayer_1589036644_b470c1b6e8_PlaylistManager.class.getSimpleName();

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the maximum age a LOAD uses when its intent
	 * carries no age extra.
	 */
	private static final long ONE_DAY = 86400000L;

	private static final String ACTION_LOAD =
			ACTION_PREFIX + ".action.LOAD";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + ".action.SAVE";

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + ".action.EXPAND";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME =
			PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Static so it outlives one service instance: the service stops once its queue empties, and a
     * later EXPAND or SAVE start still reads the playlist an earlier load or expand stored here.
     */
    private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so one CANCEL affects every intent this instance still handles.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so the main-thread cancel path and onDestroy can reach the loader of the
	 * load or save in progress; savePlaylist replaces it with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status, read by the error and not-loaded broadcasts for their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589036644_b470c1b6e8_PlaylistManager() {
		super(CLASS_NAME);
	}

	// /////////////////////////////
	// Service's lifecycle callbacks
	// /////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so the loader doing a write keeps its state when the
		// service is torn down.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a loader or
		// expander while the worker thread is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued; CANCEL later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// /////////////////////////////////////////////////
	// Handle intents dispatched by startService(intent)
	// /////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns the age check in loadPlaylist off; only
				// intents without the extra get the one-day limit.
				final long expirationDeltaMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				// A null name is reported too; broadcastError then leaves out the filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
						expirationDeltaMillis);
				// Any of three cancel sources wins over the result, even a loaded playlist; by
				// then loadPlaylist may already have passed a fresh playlist to AudioService.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				} else {
					// A null result covers a stale file, a missing file and a read or convert
					// failure; the STATUS extra of the not-loaded broadcast tells them apart.
					if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
					} else {
                        broadcastPlaylistNotLoaded(filename);
					}
				}
			}

			// Expand playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Extract required playlist data and extra parameters from
				// intent
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0, which is not a valid resource, so getStringArray
				// below throws Resources.NotFoundException unless the caller supplies all four
				// ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; with the flag set, savePlaylist
				// then rejects it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpansion = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Cancelled before the expander exists, so the stoppedManually check below could
				// not see it.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
					// Reported once; the checks below would report it again.
					return;
				} else if (sourcePlaylist != null) {

					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.name);
						if (playlistExpander != null) {

							// Read the track data arrays from resources
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// Try to expand partial playlist
							playlistExpander.basePath = sourcePlaylist.folder;
							playlistExpander.title = sourcePlaylist.title;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.version = sourcePlaylist.version;

							// The main thread may cancel this expander mid-run through
							// onStartCommand or onDestroy; the check below reads that flag
							// afterwards.
							expandedPlaylist = playlistExpander
									.expand(files, titles,
											descriptions, trackTypes)
									.build();
						}
					}

				}

				// Check if expanding was cancelled
				final boolean stoppedManually = playlistExpander != null
						&& playlistExpander.isCancelled();
				// Cancellation takes precedence over any partly built result.
				if (stoppedManually) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist first; the broadcast then makes it the
						// current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
						// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				}
			}

			// Request to save current playlist to file
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or filename, savePlaylist ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. We already handle this intent action
				// inside service's onStartCommand callback
			}
		}
	}

	// ///////////////////////////
	// Playlist Loading / Saving
	// ///////////////////////////

	private Playlist loadPlaylist(String filename, long expirationMillis) {
		// Stored before reading so a cancel from the main thread can mark this loader while read
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader pl = playlistLoader;
		if (pl != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				final long currentTime = System.currentTimeMillis();

				// Try to load playlist file in memory
				pl.read(this, filename);
                Playlist playlist = null;

				// If file is obtained and expiration is set then check
				// if it's expired
				if (!pl.isCancelled() && !pl.hasFailed()) {
					final long ageDeltaMillis = currentTime
							- pl.savedAt;
					// A limit of 0 or less skips the check; otherwise the file is fresh only when
					// 0 ≤ age ≤ limit. Example: a file saved 3,600,000 ms ago under 86,400,000 is
					// fresh, while a savedAt in the future gives a negative age and counts as
					// stale.
					final boolean isFresh = !(expirationMillis > 0 && (ageDeltaMillis < 0 || ageDeltaMillis > expirationMillis));
					if (isFresh) {
                        playlist = pl.toPlaylist(this);
                        // A file that reads but does not convert is a failed load.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                        AudioService.onPlaylistLoaded(playlist);

					} else {
						// A stale file yields null here with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
                    // A cancelled or failed read skips this block and returns null, leaving the
                    // status as the caller set it.
                    return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Save playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on every path that does not finish the write, so a null playlist, an empty
		// name or an IOException all end in ERROR_SAVING.
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while the status is SAVING is what makes onDestroy leave
			// this write alone.
			playlistLoader = new Playlist.PlaylistLoader(
					playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	// ////////////////////
	// Loading status
	// ////////////////////
	private void setStatus(PlaylistStatus status) {
		// The field feeds this process's broadcasts; the stored copy lets other components query
		// the status through getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// The preference file is named by ACTION_PREFIX; getStatus reads the same file through any
		// ContextWrapper.
		SharedPreferences pref = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the stored status is in place before the
				// following broadcast goes out.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(ACTION_PREFIX,
				MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// ///////////////////////////////
	// Static convenience constructors
	// ///////////////////////////////
	static Intent createLoadIntent(Context context, String filename) {
		// The maximum age of 0 disables expiry, so any readable file counts as fresh.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589036644_b470c1b6e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Broadcasters
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so receivers see which step failed, for
        // example ERROR_EXPANDING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are told.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers append a suffix directly, such as "broadcast.ERROR".
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
