/*
 * Runs queued SET_DOWNLOADED requests on the IntentService worker thread. Each one loads the cache
 * map stored under a file name, marks one key as downloaded with a given path, and saves the map
 * back. The request ends in a single SAVED, CANCELLED or ERROR local broadcast that carries its
 * extras. The load and the save each get their own cancellation token, held in cacheTask. That
 * lets a CANCEL handled on the main thread in onStartCommand, or onDestroy, stop whichever step is
 * running. Foreground handling and the notification channel follow the same steps as
 * AudioCacheSaver and share its channel id and notification id.
 */
package com.ixlerel.dev14664.app730453;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev14664.app730453" +
            ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app730453.AudioCacheUpdater.action.CANCEL";

    /**
     * The file name, key and path extras are all required and must be non-empty; a missing one
     * ends the request with ERROR.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app730453.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev14664.app730453.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev14664.app730453.extra.PATH";

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcaster;
    /**
     * Token of the load or save now running on the worker thread; the main thread cancels it on
     * CANCEL and in onDestroy.
     */
    private Cancellable cacheTask;
    private boolean foregroundStarted;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are created only on Android O and later, matching the version check in
        // onStartCommand that posts to this channel; low importance with lights, vibration and
        // badge off keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread for each start, before the intent is queued, so a CANCEL can
            // reach the worker's current token while it is busy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                foregroundStarted = true;
                startForeground(notificationId, notification);
            }

            String intentAction = intent.getAction();
            if (intentAction != null) {
                if (intentAction.equals(ACTION_CANCEL)) {
                    // The worker clears the field between its load and its save, so it is read
                    // once.
                    Cancellable running = cacheTask;
                    if (running != null) {
                        running.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                }
            }
        }
        // CANCEL is queued too and skipped by the worker, so requests queued behind it still run
        // and the service stops itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only this action does work; any other action apart from CANCEL is skipped without a
            // broadcast.
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // A cancelled or failed load sends its own broadcast and sets this
                            // false, so the update, the save and a second broadcast are all
                            // skipped.
                            boolean success = true;
                            AudioCacheMap map = new AudioCacheMap();
                            // A fresh token for each request, so a cancel that reached an earlier
                            // request does not carry over to this one.
                            cacheTask = new CancellationToken();
                            try {
                                map.load(this, fileName, cacheTask);
                                // cacheTask is checked for null because onDestroy on the main
                                // thread may clear it while the load runs.
                                if (cacheTask != null && cacheTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    success = false;
                                } else {
                                    cacheTask = null;
                                }
                            } catch (FileNotFoundException e) {
                                // no saved cache yet: go on with the empty map
                            } catch (IOException e) {
                                // FileNotFoundException extends IOException, so the catch above
                                // must come first; only other I/O failures reach here and send
                                // ERROR.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                success = false;
                            }

                            if (success) {
                                // The three updates go to the map just loaded, so this key's path,
                                // downloaded flag and DOWNLOADED status are set on top of what was
                                // stored under fileName.
                                map.setPath(key, path);
                                map.setDownloaded(key, true);
                                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                                if (fileName != null && fileName.length() > 0) {
                                    // A separate token for the save; the cancel check reads the
                                    // local saveTask, so it still works if onDestroy nulls
                                    // cacheTask.
                                    final Cancellable saveTask = new CancellationToken();
                                    cacheTask = saveTask;
                                    try {
                                        map.save(this, fileName, saveTask);
                                        // A save that returns after being cancelled reports
                                        // CANCELLED rather than SAVED.
                                        if (saveTask.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                        } else {
                                            cacheTask = null;
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                // Extras are present here since all three required
                                                // values were read from them.
                                                broadcastIntent.putExtras(intent.getExtras());
                                            }
                                            broadcaster.sendBroadcast(broadcastIntent);
                                        }
                                    } catch (IOException e) {
                                        success = false;
                                        e.printStackTrace();
                                    }
                                } else {
                                    success = false;
                                }
                                // Reached when the save threw IOException, giving ERROR instead of
                                // SAVED.
                                if (!success) {
                                    sendErrorBroadcast(intent);
                                }
                            }
                        } else {
                            sendErrorBroadcast(intent);
                        }
                    } else {
                        sendErrorBroadcast(intent);
                    }
                } else {
                    sendErrorBroadcast(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
        // Reached after every request, whatever its action, so the foreground started for it in
        // onStartCommand is dropped.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Copies the request's extras so listeners can match the cancellation to its file; both
     * callers pass requests whose extras were already read.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent on each failure path: a missing or empty file name, key or path, a failed load, or a
     * failed save.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request with no extras at all still gets its ERROR.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
