/*
 * Adapts AsyncTask to Cancellable: cancel() interrupts the running task, and AsyncTask's own
 * isCancelled fulfils the interface's check.
 */
package com.ixlerel.dev14664.app730453;

import android.os.AsyncTask;

/**
 * A background task of the audio cache that can be cancelled like any other Cancellable.
 */
public abstract class CacheTask<Params, Result> extends AsyncTask<Params, Void, Result> implements Cancellable {
    @Override
    public void cancel() {
        cancel(true);
    }
}
