/*
 * Ties one player screen to its own playlist manager class and its own four resource arrays, with
 * no fields of its own and no callback factories overridden. Each override makes a single static
 * call into Audioplayer_1583596197_9968078c04_PlaylistManager, so current-playlist reads and
 * writes go there and this instance stores none of it.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen that uses AudioplayerActivity's own track-info callbacks.
 */
public class Audioplayer_1583596197_9968078c04 extends AudioplayerActivity {

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596197_9968078c04_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596197_9968078c04_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596197_9968078c04_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596197_9968078c04_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596197_9968078c04_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        // Ids are listed as files, titles, descriptions, then track types, all from this screen's
        // own resource set.
        return new int[] {R.array.Audioplayer_1583596197_9968078c04_files, R.array.Audioplayer_1583596197_9968078c04_titles,
                R.array.Audioplayer_1583596197_9968078c04_descriptions, R.array.Audioplayer_1583596197_9968078c04_track_types};
    }
}
