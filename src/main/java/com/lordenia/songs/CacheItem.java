/*
 * Holds the changeable state of one cached track. A new item starts as READY, with an empty path,
 * size zero and not complete.
 */
package com.lordenia.songs;

/**
 * One entry of an AudioCacheMap: where the track is stored, its size, whether the file is complete
 * and its download status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    String filePath = "";
    int size;
    boolean complete;

    /** An item that is in no map: READY, no file, not complete. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
