/*
 * Runs an Android service, both bound and started, that keeps a map of audio downloads keyed by
 * source URI, starts and cancels downloads, deletes cached files, and saves or loads that map to
 * named files through separate worker services. Commands arrive as start intents in onStartCommand
 * or as direct calls from bound clients. Results come back as local broadcasts to four inner
 * receivers, which update the working map and then send AudioCache events. A static registry ties
 * each file name to a map, so a map can be found again by name through findCache. pendingDownloads
 * and activeDownloads track running downloads, and the foreground notification is dropped when the
 * counter returns to zero, after saving any unsaved changes.
 */
package com.ixlerel.dev14664.app730453;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one working map (cache) at a time, named by currentFilename. An empty currentFilename
 * means the map is not tied to a file yet, and selectFile handles that case specially.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Set in onCreate. Every receiver registration and every outgoing event in this class goes
     * through it, so all of this traffic stays inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These receivers are created and registered once in onCreate, then unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is running. startSaving refuses a second save of the same name
     * until the saver replies SAVED, CANCELLED or ERROR, and each of those replies resets it to
     * empty.
     */
    private String pendingSaveFilename;
    /**
     * Name of the file whose load is running. loadCache skips a repeat request for this name, and
     * the loader receiver clears it when a matching reply arrives.
     */
    private String loadingFilename;

    /**
     * A file name to load once the running save finishes. The saver receiver loads it on any of
     * its three replies and then empties it.
     */
    private String pendingLoadFilename = "";


    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change one
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Wall-clock times compared by hasUnsavedChanges. lastChangeTime is stamped on each status
     * change and after loads; lastSaveTime is stamped only when the saver confirms SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs with a download in flight. The set is created on the first add and set back to null
     * whenever its last entry is removed, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads that raised the foreground notification. It is incremented in
     * showForegroundNotification and decremented on terminal events that find their download,
     * clamped at zero; reaching zero drops the notification.
     */
    private int activeDownloads;

    /**
     * Optional extra observer of status changes. Null means only broadcasts are sent.
     */
    private CacheStatusSource.CacheStatusListener listener;

    private String currentFilename = "";

    /**
     * Static, so it outlives any single service instance. registerCache creates it lazily as a
     * ConcurrentHashMap, and findCache reads it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns a ServiceBinder built around this instance. Bound clients then call the public
     * methods, such as startDownload or selectFile, directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService() by this line
        return true;
    }

    /**
     * This field must stay declared above the cache field: field initializers run in source order,
     * so moving it below would pass null into the AudioCacheMap constructor. The map reports each
     * file deletion here with its key and path. Success becomes a DELETED broadcast; failure
     * becomes an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * Created at construction, so a map exists before onCreate runs. onCreate replaces it only if
     * it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to every map that becomes the working map. lastChangeTime is stamped first, which
     * is what marks the map as needing a save; then the STATUS_CHANGE broadcast goes out, and the
     * optional listener is called last.
     */
    private CacheStatusSource.CacheStatusListener cacheStatusListener = new CacheStatusSource.CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastChange(uri, status);

            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Size argument used for every AudioCacheMap this service creates, so all maps start with the
     * same setting.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Prepares the helpers, the notification channel, the working map and the four receivers. Each
     * registration is guarded by a null check, so a second call leaves existing receivers in
     * place. The pending names are reset to empty at registration, so stale names cannot block the
     * first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectionUtils and AudioCacheMap are initialised with this context before any download
        // or map work in this service uses them.
        ConnectionUtils.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id audio_cache must match the one
        // getNotificationBuilder uses, or the download notification is not posted on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance, is hidden on the lock screen, and shows no badge,
            // lights or vibration for the frequent progress updates.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // setup cache
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Set after the map check, so that both a kept map and a replaced map report status
        // changes to this service.
        cache.statusListener = cacheStatusListener;

        // filedownloader broadcasts
        if (downloaderReceiver == null) {
            // These actions must match those tested in FileDownloaderReceiver.onReceive; an action
            // left out of the filter is never delivered to it.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // audiocachesaver broadcasts
        if (saverReceiver == null) {
            // Saver replies, each matched against pendingSaveFilename in AudioCacheSaverReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFilename = "";
            }
        }

        // audiocacheloader broadcasts
        if (loaderReceiver == null) {
            // Loader replies. FILE_NOT_FOUND feeds the not-found flags that loadAndMerge checks.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // audiocacheupdater broadcasts
        if (updaterReceiver == null) {
            // Updater replies, which concern downloads belonging to a file other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the action of the start intent. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when the FILENAME extra is missing or empty; if both are empty, saveCache
     * and loadCache ignore the request. With ONLY_IF_CHANGED true, a save happens only when
     * hasUnsavedChanges. Without that extra it defaults to false and the save always starts.
     * START_NOT_STICKY means a killed service is not recreated until another start command
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes its extras straight to startDownload. The boolean result is dropped
            // here, so a start command reports back only through broadcasts.
            String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev14664.app730453.AudioCache.action.DELETE")) {
            // The result is dropped here too; success or failure reaches clients only as a DELETED
            // or ERROR broadcast.
            String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }


    /**
     * Counts one download per call while reusing a single notification id, so several downloads
     * share one foreground notification. Each call needs a matching decrement in a receiver, or
     * the notification stays up.
     */
    private void showForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save, so this instance does not handle the
     * saver's reply to that save. The map's callbacks are then cleared because the map may stay
     * reachable through the static registry after this service is gone. Left set, they would let
     * the map call into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Saves to currentFilename only when a status change is newer than the last confirmed save.
     * With an empty currentFilename, startSaving does nothing.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already pending.
     * Otherwise the map is registered under the name first, because the saver gets only the name
     * in its intent and the map must be findable through findCache. pendingSaveFilename is set
     * before the service starts, so a repeat call is blocked at once. Starting a foreground
     * service obliges that service, on API 26 and later, to call startForeground.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts the loader for a name unless that name is already loading. A normal LOADED reply is
     * applied only if the name equals currentFilename then; switchCache sets currentFilename right
     * after calling this. Clearing a matching pendingLoadFilename keeps the saver receiver from
     * loading the same file a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the name, and a null or empty name is ignored. Example:
     * registerCache("a", m) makes findCache("a") return m, and registerCache("a", null) makes it
     * return null again.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }



    /**
     * Asks the loader to read a file, merge it into the working map and delete it. The request is
     * skipped if the file was marked not found earlier or is the current file. A null name throws
     * at the length call. The reply is handled in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
                loaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Records in private preferences that a file need not be merged again. loadAndMerge reads the
     * same key, and this class only ever sets it to true. apply writes to disk in the background,
     * but the in-memory preferences see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        // onfilenotfound
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Without a registered map, a fresh empty map is registered under this name and the loader is
     * asked to fill it; with merge, the working map is kept and registered instead, so its items
     * are merged into the loaded map when the reply comes. The LOADED reply arrives later, after
     * currentFilename has been set at the end of this method.
     */
    private void switchCache(String filename, boolean merge) {
        // A map already registered under this name is used in place of loading; only an
        // unregistered name triggers a load.
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            // Without merge, or with no working map, a fresh map replaces the working one. With
            // merge, the current map is kept and becomes the one registered under the name.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            }
            this.cache.statusListener = this.cacheStatusListener;
            registerCache(filename, this.cache);
            loadCache(filename);
        } else {
            // Callbacks are rewired because a registered map may have had them cleared when an
            // earlier service instance was destroyed.
            cache.deleteCallback = this.deleteCallback;
            cache.statusListener = this.cacheStatusListener;
            // Merging only when the maps differ avoids merging a map into itself. Items flow from
            // the current map into the registered one, which then becomes the working map.
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentFilename = filename;
    }

    /**
     * Switches the working map to another file. Example: with current "a", selecting "b" registers
     * and saves the map as "a". Then switchCache("b", false) either adopts the map registered for
     * "b" or starts a fresh one and loads "b". When no file is current yet, the unnamed map's
     * items are carried into "b" by merging instead of being saved. A null name throws at the
     * length call; an empty name is ignored.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // save existing
                registerCache(this.currentFilename, this.cache);
                saveCache(this.currentFilename);
            }
            // Also reached with no working map, in which case switchCache creates or adopts one.
            switchCache(filename, false);
        }
    }

    /**
     * Example: a status change at t=5000 after a save confirmed at t=4000 gives true. Once SAVED
     * stamps t=6000, it gives false until the next change. Both times start at 0, so a fresh
     * service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps each URI once, so repeated DOWNLOADING broadcasts for one URI add nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI, or while no download is tracked.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a plain download with no overwrite and no autoplay; startDownload describes the
     * return value.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The builder is shared, so values that callers set, such as content text and progress, carry
     * into later builds until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true if the download is already pending, the file is already cached on disk, or a
     * new download was started. Returns false if there is no map, the URI is null or empty, or
     * there is no connection. A cached item whose file has vanished falls through and is
     * downloaded again. forceOverwrite only skips the cached-file check.
     */
    public final boolean startDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            String file = "";
            if (!forceOverwrite && cache.isCached(fromUri)) {
                file = cache.getFilePath(fromUri);
                File f = new File(file);
                if (f.exists()) {

                    // already exists, same name
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // A cached item whose file is still on disk is reported as already present and
                    // set READY, instead of being downloaded again.
                    broadcastAlreadyInCache(fromUri, file);

                    return true;
                }
            }

            // Without a connection nothing changes and false is returned, so no counter or
            // notification is left behind.
            if (ConnectionUtils.isConnected()) {
                // Each new download increments activeDownloads here; the matching decrement comes
                // with DOWNLOADED, CANCELLED or ERROR.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // start new download
                // first create directory
                File cacheDir = new File(cache.getDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as it is.
                cacheDir.mkdirs();
                // then assign proposed new pathname
                file = cache.createPartialPath(fromUri);
                // The partial path is stored before the intent is built, because TO_PATH is read
                // back through getFilePath below.
                cache.setPath(fromUri, file);

                // start service here
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH", cache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file name so the receivers can tell the
                // replies apart. A download started before a file switch is then handled as
                // belonging to another file.
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.ixlerel.dev14664.app730453.extra.OVERWRITE", false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.ixlerel.dev14664.app730453.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                startService(downloaderIntent);

                // Added after the service start, so the early return at the top covers later calls
                // for the same URI.
                addPendingDownload(fromUri);
            } else {
                return  false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The counters are released later, when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlerel.dev14664.app730453.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlerel.dev14664.app730453.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once all preconditions hold: a map, a non-empty URI, a connection per
     * ConnectionUtils, and a cached item. Otherwise it returns false and changes nothing. An
     * existing file is deleted through FileDeleteTask and the outcome is broadcast. A missing file
     * just resets the item to unpinned READY with no broadcast, and an empty path returns true
     * with no change.
     */
    public final boolean deleteCache(String fromUri) {
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0
                && ConnectionUtils.isConnected()
                && cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The reset happens only on success, so a failed delete leaves the item pinned
                    // and in its cached state.
                    FileDeleteTask.FileDeleteListener listener = new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // reset to non-cached state
                                cache.setPinned(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                String msg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, msg);
                            }
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(listener);
                    deleteTask.execute(path);
                } else {
                    cache.setPinned(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string without a map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * This setter and the ones below silently do nothing when there is no map.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * getFilePath and getPartialPath return an empty string when there is no map.
     */
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    public final String getPartialPath(String uri) {
        if (cache != null) {
            return cache.getPartialPath(uri);
        } else {
            return "";
        }
    }

    /**
     * Handles the five downloader events. currentCache tells whether an event carries the current
     * file name. An event for another file still updates the working map when that map holds the
     * URI. CANCELLED and ERROR always release the pending entry, while DOWNLOADED does so only
     * when matched to the working map. A found download decrements activeDownloads, and reaching
     * zero saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.AUDIO_CACHE_FILENAME");
            // A null or missing AUDIO_CACHE_FILENAME counts as another file.
            boolean currentCache = filename != null && filename.equals(currentFilename);

            if ("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH");

                    // Re-adding the URI covers downloads not started through startDownload in this
                    // instance, so their terminal event later finds them pending.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH");

                        // setStatus passes through the status listener, which stamps
                        // lastChangeTime so the next save includes the finished download.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // starts autoplay immediately after download completes!

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", false);
                        // Autoplay also fires from AudioCacheUpdaterReceiver when the updater
                        // reports SAVED with AUTOPLAY set. A cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing here
                                }
                            }
                        }

                        // update counter
                        boolean downloadFound = currentCache || isDownloadPending(fromUri);
                        // downloadFound must be read before this removal, which would otherwise
                        // make isDownloadPending return false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads running the counter is 2. The first
                        // DOWNLOADED leaves 1 and the notification stays. The second brings it to
                        // 0, which triggers saveIfModified and removes the notification. The clamp
                        // keeps extra terminal events from driving the counter below zero.
                        if (downloadFound) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }

                    // The updater's SAVED, CANCELLED or ERROR reply for this download is handled
                    // by AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        // let the cache updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The file name, KEY and PATH are then put on top, so
                            // they override any copied values.
                            Intent updaterIntent = new Intent("com.ixlerel.dev14664.app730453.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev14664.app730453.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev14664.app730453.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PATH", toPath);
                            // Starting a foreground service obliges the updater, on API 26 and
                            // later, to call startForeground.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the shared notification with the last segment of the path. The byte counts
            // are cast to int for setProgress.
            if ("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev14664.app730453.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev14664.app730453.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH");
                    String filePart = "";
                    if (toPath != null) {
                        // Example: "/x/cache/a.mp3.part" gives "a.mp3.part". "C:\d\b.mp3" has no
                        // '/', so the backslash search gives "b.mp3". A bare "c.mp3" is used
                        // whole.
                        int ix = toPath.lastIndexOf('/');
                        if (ix < 0) {
                            ix = toPath.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            filePart = toPath.substring(ix + 1);
                        } else {
                            filePart = toPath;
                        }
                    }

                    // Calling notify with the foreground id replaces the notification shown by
                    // startForeground instead of adding a second one.
                    Notification notification = getNotificationBuilder().setContentText(filePart).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for a file left behind changes no map, but still releases the
                    // pending entry and the counter below.
                    if (currentCache || cache.hasItem(fromUri)) {
                        // The status is set before the counter update, so listeners see CANCELLED
                        // before any final save.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }

                    // update counter
                    boolean downloadFound = currentCache || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (downloadFound) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev14664.app730453.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // As for CANCELLED, only the map update depends on the file.
                    if (currentCache || cache.hasItem(fromUri)) {
                        // The ERROR status is set before the broadcast and counter update.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    }

                    // With a message, the ERROR broadcast carries the text in the FILE extra.
                    // Without one, broadcastError sends an empty FILE. broadcastErrorMessage
                    // instead puts the text in ERROR_MESSAGE and the URI in FILE.
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent broadCast = new Intent();
                        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.ERROR");
                        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILE", errorMsg);
                        localBroadcastManager.sendBroadcast(broadCast);
                    } else {
                        broadcastError();
                    }

                    // update counter
                    boolean downloadFound = currentCache || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (downloadFound) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals pendingSaveFilename; any other name, or a reply
     * after the pending name was reset, is ignored. Each of the three outcomes clears the pending
     * name and then starts any queued load, so a load waiting behind a save runs whatever the
     * save's result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Only SAVED stamps lastSaveTime. After CANCELLED or ERROR, hasUnsavedChanges
                    // stays true, and the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    pendingSaveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);

                    pendingSaveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();

                    pendingSaveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Normal replies matter only for currentFilename or loadingFilename. Merge replies take a
     * separate path, and merge ERROR replies are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge path reads the loaded map back from the registry by file name;
                    // when no map is registered there, the reply does nothing.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
                            return;
                        }

                        // check if a cache is already available for this filename
                        AudioCacheMap loadedCache = AudioCacheService.findCache(filename);
                        if (loadedCache != null) {

                            // merge the loaded cache with the current one
                            if (loadedCache != null) {
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = cacheStatusListener;
                                // merge current+loaded
                                if (loadedCache != cache && cache != null) {
                                    // Current items go into the loaded map, which then replaces
                                    // the working map and is registered under currentFilename in
                                    // place of the old one.
                                    loadedCache.merge(cache);
                                }
                                // just set loaded as the current
                                cache = loadedCache;
                                // re-register current
                                registerCache(currentFilename, cache);
                            }

                            // delete the loaded file from disk
                            File deleteFileRef = getFileStreamPath(filename);
                            // The merged file is in app-private storage, located through
                            // getFileStreamPath. It is deleted in the background and the result is
                            // ignored. It is then flagged not found and dropped from the registry,
                            // so loadAndMerge will not request it again and findCache no longer
                            // returns it.
                            final String fullpath = deleteFileRef.getAbsolutePath();
                            if (deleteFileRef.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                }).execute(fullpath);
                            }

                            // onfilenotfound
                            markNotFound(AudioCacheService.this, filename);

                            // remove from registry cache
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }

                            // update timestamp
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast loaded
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The working map is replaced by, or merged into, the map registered for
                        // this name, following switchCache's rules. currentFilename already equals
                        // this name, so it stays the same.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // update timestamp
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets a later loadCache of the same name
                        // through.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                // Cancel replies count only for the name being loaded, and send CANCELLED rather
                // than ERROR.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge, a missing file is only flagged, so loadAndMerge stops asking for it.
            // For a normal load it is reported as a generic error.
            if ("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored, so a later loadAndMerge may try the same file
                // again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded into another file. SAVED fires autoplay and always
     * broadcasts DOWNLOADED; only when the key is still pending does it also release the entry and
     * decrement the counter. CANCELLED and ERROR only release pending keys and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app730453.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing here
                            }
                        }
                    }

                    // A key already removed by FileDownloaderReceiver is not counted twice.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfModified();

                        stopForeground(true);
                    }
                }
            }

            if ("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfModified();

                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * This helper and the ones below build an intent with the default category and send it only
     * inside this process. FROM_URI and TO_PATH carry the source address and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.DOWNLOADED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.DOWNLOADING");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Carries the URI in FILE and the status as its enum name string; a null status would throw at
     * name().
     */
    private void broadcastChange(String fromUri, CacheItem.CacheStatus status) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.STATUS_CHANGE");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.STATUS", status.name());
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Sent only after the saver confirms the pending save.
     */
    void broadcastSaved(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.SAVED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Sent after a normal load of the current file, or after a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.LOADED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Shared by save and load cancellations; FILENAME tells which file was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.CANCELLED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Sent both from deleteCache and from the map's delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.DELETED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FROM_URI", fromUri);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.ERROR");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadCast);
    }

    /**
     * Puts the message text in ERROR_MESSAGE and the affected URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMsg) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.ixlerel.dev14664.app730453.AudioCache.broadcast.ERROR");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.ERROR_MESSAGE", errorMsg);
        broadCast.putExtra("com.ixlerel.dev14664.app730453.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadCast);
    }




}
