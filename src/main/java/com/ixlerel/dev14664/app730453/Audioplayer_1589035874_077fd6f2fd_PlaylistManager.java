/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping the current
 * playlist in a static field that other components read. Each step sets a status that is also
 * committed to shared preferences, so other components can poll it through readStatus and the is*
 * helpers even when the service is not running. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved or error. Cancel intents are seen in onStartCommand on the main thread
 * and mark the volatile loader and expander, whose state the worker checks after each step. Expand
 * and save both work on the static playlist, so a load or an expand must have succeeded first.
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

public class Audioplayer_1589035874_077fd6f2fd_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives a single service instance; it is set only after a successful
	 * load or expand.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by every load and every save, so a cancel reaches whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set, it stays set for this service instance, so an intent already queued on it reports
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	static void setLoadedPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	public Audioplayer_1589035874_077fd6f2fd_PlaylistManager()
	{
		super("Audioplayer_1589035874_077fd6f2fd_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts sent through this manager stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During SAVING the loader is the writer, so it is left to finish; only a reading loader
		// is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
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
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here because the worker takes intents one at a time, and a cancel
			// queued behind a long load would only run after the load finished.
			if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.CANCEL".equals(action))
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
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day; createLoadIntent always passes 0, which
				// accepts a file of any age.
				long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after the load returns, so a load that did finish is still reported
					// as cancelled if a cancel arrived meanwhile.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getLoadedPlaylist.
							setLoadedPlaylist(playlist);
							broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getLoadedPlaylist();
				if (sourcePlaylist != null)
				{
					String sourcePlaylistID = sourcePlaylist.id;
					Playlist playlist = null;
					// An extra left out gives ID 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four IDs.
					int filesResID = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
							"com.ixlerel.dev14664.app730453.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check; if the flag is true, savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(
							"com.ixlerel.dev14664.app730453.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// Reported once; the checks below would report it again.
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								String[] fileArray = res.getStringArray(filesResID);
								String[] titleArray = res.getStringArray(titlesResID);
								String[] descArray = res.getStringArray(descriptionsResID);
								String[] typeArray = res.getStringArray(trackTypesResID);
								// Folder, title, description and version are copied from the source,
								// so the expanded playlist keeps them.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.basePath = sourcePlaylist.folder;
								currentExpander.title = sourcePlaylist.title;
								currentExpander.description = sourcePlaylist.description;
								currentExpander.version = sourcePlaylist.version;
								playlist = currentExpander.expand(fileArray, titleArray, descArray, typeArray).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the new playlist before listeners receive the
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String fileName = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
				// A null playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, fileName);
			}
			else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on any failure and leaves the reason in status; the caller reads status to pick
	 * the broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not add to the file's age.
				long currentTimestamp = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a file saved 3600000 ms ago with a max age of 86400000 passes. A
					// savedAt later than now gives a negative age, which is treated as STALE
					// unless max age is 0 or less.
					long fileAge = currentTimestamp - loader.savedAt;
					// a max age of zero or less accepts a file of any age
					if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis)
					{
						result = loader.toPlaylist(this);
						// A file that reads but does not convert is a failed load.
						setStatus(result != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
						// Called whenever the age test passes, even when the conversion gave null.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;
		// A missing playlist, a null name or an empty name skips straight to the error path below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a writer, which onDestroy leaves running while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		// Covers both the skipped input check and a write that threw.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// The field is set before the write so broadcastError, which reads the field, carries the
		// newest status.
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call that
				// follows sees the value at once.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// Only setStatus writes this key, and it stores enum names, so valueOf gets a
				// known constant name.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reflects the last stored status, which stays in place after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				"com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1589035874_077fd6f2fd_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loads started from this intent ignore the file's age.
		intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Sent only after the write succeeded and the status is SAVED.
	 */
	private void broadcastSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Callers must call setStatus first, because the STATUS extra is taken from the current field;
	 * the file name and ID are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null)
		{
			broadcast.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Every action and broadcast name in this class starts with this prefix, but the extra keys
	 * use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev14664.app730453.Audioplayer_1589035874_077fd6f2fd.PlaylistManager.";
	}
	
}
