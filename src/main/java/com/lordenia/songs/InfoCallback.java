/*
 * A callback with a single method, through which a track-info read returns its TrackInfo, or null.
 */
package com.lordenia.songs;

/**
 * Receives the track info read for a track, on the main thread; null when the file had no tags.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
