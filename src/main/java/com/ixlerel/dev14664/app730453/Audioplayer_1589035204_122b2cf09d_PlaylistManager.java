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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. It
 * keeps the current status in shared preferences so other components can read it, and it reports
 * results by local broadcast.
 */
public class Audioplayer_1589035204_122b2cf09d_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX. Receivers must match
	 * these exact strings.
	 */
	private static final String PREFIX = "com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager.";

	/**
	 * Name of the shared preferences that hold the status.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev14664.app730453.Audioplayer_1589035204_122b2cf09d.PlaylistManager";

	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app730453.PlaylistManager.";

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Action to save a playlist.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Action to cancel playlist loading, saving or expanding.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Broadcast sent when the playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the playlist has been saved successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an error has occurred (playlist loading, expansion or saving).
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Holds PlaylistStatus.name(), which callers can parse back with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Optional extra for action ACTION_LOAD.<br/>
	 * If present, it overrides the default maximum age of a saved playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID for the list of files.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Resource ID for the list of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Resource ID for the list of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID for the list of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Set to true if we should save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * We keep the currently active playlist in memory.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sends local broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because ACTION_CANCEL writes these fields on the main thread in onStartCommand
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ACTION_CANCEL sets this, and nothing in this class clears it. Later LOAD or EXPAND intents
	 * handled by the same instance therefore take their cancelled branches.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Static, so the playlist outlives this service instance. Both the loaded and expanded
	 * broadcasts replace it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * @return Get the current playlist, if any.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1589035204_122b2cf09d_PlaylistManager()
	{
		super("Audioplayer_1589035204_122b2cf09d_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save reuses the loader field. When status is SAVING the loader is left alone, so a
		// write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel has to act here because onHandleIntent processes queued intents in order. A
		// cancel reaching it would only run after the load or expand it was meant to stop.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load a saved playlist from a file.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				// A null or empty name reports ERROR_LOADING, and the error broadcast carries no
				// filename.
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						Audioplayer_1589035204_122b2cf09d_PlaylistManager.broadcastPlaylistLoaded(localBroadcastManager, fileName, playlist);
					}
					else
					{
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Audioplayer_1589035204_122b2cf09d_PlaylistManager.broadcastPlaylistNotLoaded(localBroadcastManager, fileName, status);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist with the tracks from the given resource arrays.
				final Playlist source = currentPlaylist;
				if (source != null)
				{
					final String id = source.id;

					// A missing extra leaves 0, which is never a valid resource ID. getStringArray
					// then throws Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(newFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						expanded = null;
						// Reported once; the checks below would report it again.
						return;
					}
					else if (source != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = source.title;
								expander.author = source.author;
								expander.description = source.description;
								expander.version = source.version;
								expander.basePath = source.folder;
								expander.activityClassName = source.activityClassName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}

					// Checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The service is handed the expanded list, the one the broadcast below
						// makes current.
						AudioService.onPlaylistExpanded(expanded);

						// Inform the rest of the app that we've got a new playlist.
						Audioplayer_1589035204_122b2cf09d_PlaylistManager.broadcastPlaylistExpanded(localBroadcastManager, expanded);

						if (saveAfterExpanding)
						{
							savePlaylist(expanded, newFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This method simply tries to load the specified playlist.
	 * @param filename File name to load the playlist from.
	 * @param maxAgeMillis Maximum age (in milliseconds) for saved playlists.
	 * @return Playlist or {@code null} if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field before reading so that onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// Example: saved 25 hours ago with the one-day default gives 90000000 >
					// 86400000, so the playlist is STALE and not loaded.
					long timeElapsed = now - loader.savedAt;

					// A maximum age of 0 or less disables the age check.
					if (maxAgeMillis > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMillis))
					{
						// The saved playlist is too old, or its time lies in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a playlist within the age limit is converted and handed to
						// AudioService.
						playlist = loader.toPlaylist(this);
						// A file that reads but does not convert is a failed load.
						setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the specified playlist to the specified file name.
	 * @param playlist Playlist to save.
	 * @param fileName File name to save the playlist in.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, and status is SAVING, so onDestroy does not cancel the
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty name, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is set first because broadcastError sends the in-memory status.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		putStatus("STATUS", value);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		// commit() writes synchronously, so getStatus sees the value once setStatus returns.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status. If the process dies mid-load, this stays true until the next
	 * setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		final Intent tmpIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589035204_122b2cf09d_PlaylistManager.class);
		tmpIntent.putExtra(Audioplayer_1589035204_122b2cf09d_PlaylistManager.EXTRA_FILENAME, filename);

		// A maximum age of 0 accepts the saved playlist regardless of its age.
		tmpIntent.putExtra(Audioplayer_1589035204_122b2cf09d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return tmpIntent;
	}

	private static void broadcastPlaylistNotLoaded(final LocalBroadcastManager localBroadcastManager, String filename, PlaylistStatus status)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private static void broadcastPlaylistLoaded(final LocalBroadcastManager localBroadcastManager, String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist get the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private static void broadcastPlaylistExpanded(final LocalBroadcastManager localBroadcastManager, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist get the expanded
			// playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus stored last, so callers must set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
}
