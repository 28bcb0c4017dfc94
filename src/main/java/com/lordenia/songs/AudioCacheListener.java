/*
 * downloadFile takes a source URI and answers a boolean; StatusListener gets an entry's URI with
 * its new status.
 */
package com.lordenia.songs;

/**
 * What AudioCacheService offers to the screens: a download by URI, and the status changes of its
 * entries.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean downloadFile(String fromUri);
}
