/*
 * Declares the listener an audio cache uses to report the new status of the item at a URI.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Something that reports status changes of the items of an audio cache.
 */
public interface CacheStatusSource {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
