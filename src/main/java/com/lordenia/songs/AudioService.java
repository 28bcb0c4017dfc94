/*
 * Holds one playlist in a static volatile field; loading and expanding both simply replace it, so
 * the last call wins.
 */
package com.lordenia.songs;

/**
 * The playlist managers hand it the playlist they loaded or expanded; it keeps that playlist.
 */
public class AudioService {
    private static volatile Playlist sPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        sPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        sPlaylist = playlist;
    }
}
