/*
 * Loads a saved audio cache file on request. onHandleIntent reads the named file into a fresh
 * AudioCacheMap and publishes it through AudioCacheService.registerCache only after a full,
 * uncancelled load. It then reports the outcome under the request's own extras. A CANCEL intent
 * reaches the running load from the main thread through the shared cacheTask token, and onDestroy
 * cancels it as well.
 */
package com.ixlerel.dev14664.app730453;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Works through load requests one at a time on a worker thread. Each request reads the audio cache
 * saved under FILENAME into a new map, registers it with AudioCacheService and ends with one local
 * broadcast (LOADED, FILE_NOT_FOUND, CANCELLED or ERROR) that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app730453.AudioCacheLoader.action.CANCEL";

    private LocalBroadcastManager broadcaster;
    /**
     * volatile because the worker thread writes it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Cancellable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here on the main thread, since the worker would reach it only after the
        // running load.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker clears the field after each load, so it is read once.
            Cancellable running = cacheTask;
            if (running != null) {
                running.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the worker queue after onStartCommand has acted on them; here
        // they are dropped without a broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.FILENAME");
        String reply;
        if (fileName != null && fileName.length() > 0) {
            // A new map is filled each time, so a cancelled or failed load never changes a cache
            // that is already registered.
            AudioCacheMap map = new AudioCacheMap();
            final Cancellable token = new CancellationToken();
            cacheTask = token;
            try {
                map.load(this, fileName, token);
                // A cancel during load makes it return early with a partial or empty map, which is
                // therefore reported and never registered.
                if (token.isCancelled()) {
                    reply = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    reply = "LOADED";
                }
            } catch (FileNotFoundException e) {
                reply = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
            cacheTask = null;
        } else {
            // A request with a missing or empty file name is reported as ERROR without touching
            // storage.
            reply = "ERROR";
        }
        Intent broadcastIntent = new Intent();
        // For example, a successful load broadcasts the action ending in "broadcast.LOADED".
        broadcastIntent.setAction("com.ixlerel.dev14664.app730453.AudioCacheLoader.broadcast." + reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies the request's extras, so a receiver can match it to the file name it
        // asked for.
        broadcastIntent.putExtras(intent);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
