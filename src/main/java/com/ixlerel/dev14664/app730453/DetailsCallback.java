/*
 * Callback through which tag reading hands back its result.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Told on the main thread when a file's tags have been read; null when they could not be.
 */
public interface DetailsCallback {
    void onResult(DetailsResult result);
}
