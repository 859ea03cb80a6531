/*
 * Runs queued requests to write an audio cache map to storage, one at a time on the IntentService
 * worker thread. Each handled request ends in one local broadcast, SAVED, CANCELLED or ERROR,
 * which carries the request's extras. onStartCommand runs on the main thread for every start. On
 * Android O and later it puts the service in the foreground with a low-importance notification,
 * and for a CANCEL it cancels the token of the save in progress and leaves the foreground.
 * cacheTask and foregroundStarted are written on both threads, and onDestroy also cancels the
 * token.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses the same channel id and notification id.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcaster;
    /**
     * Token of the save now running on the worker thread, or null; the main thread cancels it on
     * CANCEL and in onDestroy.
     */
    private Cancellable cacheTask;
    /**
     * Records whether startForeground was called and not yet undone; onDestroy and the end of
     * onHandleIntent check it before calling stopForeground.
     */
    private boolean foregroundStarted;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are created only on Android O and later, matching the version check in
        // onStartCommand that posts to this channel; the settings below keep it off the lock
        // screen, badges, lights and vibration.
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
        // A save still running on the worker thread is asked to stop through its token.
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
            // On Android O and later, every non-null intent, CANCEL included, puts the service in
            // the foreground before the intent is queued.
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
                if (intentAction.equals("com.ixlerel.dev14664.app730453.AudioCacheSaver.action." +
                        "CANCEL")) {
                    // The save in progress sees the cancel through its token, and if it then
                    // returns normally its result is broadcast as CANCELLED.
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, including a CANCEL intent, which
        // it skips. Saves queued behind the cancel still run, and the service stops itself once
        // the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning early skips both the broadcast and the stopForeground at the end, so a CANCEL
        // sends nothing itself.
        if (intent == null || "com.ixlerel.dev14664.app730453.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // A null map, or a null or empty file name, sends ERROR from the else branch instead of
        // saving.
        if (map != null && fileName != null && fileName.length() > 0) {
            // A new token for each request. CANCEL and onDestroy read it from the main thread, and
            // onDestroy clears the field, so this request keeps its own reference.
            final Cancellable token = new CancellationToken();
            cacheTask = token;
            boolean success = true;
            try {
                map.save(this, fileName, token);
                // A save that returns normally after its token was cancelled counts as cancelled,
                // not saved.
                if (token.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Extras are copied so listeners can tell which file the broadcast is
                        // about; they are non-null here because fileName was read from them.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }

            // An IOException from save leads only to this ERROR, so each handled request gets
            // exactly one broadcast.
            if (!success) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras can be null here when the request had none, so they are copied only if
            // present.
            if (intent.getExtras() != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(broadcastIntent);
        }
        // The foreground is left after each handled request, not only when the queue is empty.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }
}
