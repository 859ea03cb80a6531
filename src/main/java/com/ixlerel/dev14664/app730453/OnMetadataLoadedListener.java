/*
 * Callback that receives a stream's fetched metadata; implementations must accept both null and
 * the empty value.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Told when a stream's metadata has been fetched; null or {@link StreamMetadata#empty()} when
 * there is none.
 */
public interface OnMetadataLoadedListener {
    void onMetadataLoaded(StreamMetadata metadata);
}
