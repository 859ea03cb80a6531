/*
 * Reads a track's tags off the main thread. doInBackground opens the asset's descriptor range in a
 * MediaMetadataRetriever, collects artist, album and year through readDetails, and always releases
 * the retriever and closes the descriptor. onPostExecute then passes the result, or null after a
 * failure, to the callback when one was given. readDetails and release are static, so they need no
 * task.
 */
package com.ixlerel.dev14664.app730453;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags (artist, album, year) with MediaMetadataRetriever and hands them to the
 * callback; null when the file cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, DetailsResult> {

    private final DetailsCallback callback;

    public AssetMetadataTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DetailsResult doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. This read sits before the try, so an empty params
        // array throws out of the task.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // packed APK, where the asset is one range of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(DetailsResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    static DetailsResult readDetails(MediaMetadataRetriever retriever) {
        DetailsResult result = new DetailsResult();
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" and values are trimmed, so no result field is null; for example
        // " 1999 " is stored as "1999".
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
