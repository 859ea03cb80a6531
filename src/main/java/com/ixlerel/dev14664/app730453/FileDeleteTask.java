/*
 * Deletes each given path off the main thread and reports one combined outcome to an optional
 * listener on the main thread.
 */
package com.ixlerel.dev14664.app730453;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the listener, on the main
 * thread, whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that already does not exist counts as deleted; only a failed delete of an
            // existing file clears success, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
