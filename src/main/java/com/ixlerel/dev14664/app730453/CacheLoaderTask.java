/*
 * MetadataTask that takes a URL or a file path as its first parameter and reads details with
 * AssetMetadataTask.readDetails. It passes the details, or null, to the callback in onPostExecute.
 */
package com.ixlerel.dev14664.app730453;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a web file, or of a file by its path, with
 * MediaMetadataRetriever and hands them to the callback; null when the file cannot be read.
 */
public class CacheLoaderTask extends MetadataTask<String, DetailsResult> {

    private final DetailsCallback callback;

    public CacheLoaderTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DetailsResult doInBackground(String... params) {
        // params[0] is read outside the try, so an empty params array throws instead of returning
        // null.
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return AssetMetadataTask.readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure, so the retriever is released on every path.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(DetailsResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
