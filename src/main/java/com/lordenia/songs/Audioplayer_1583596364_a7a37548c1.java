/*
 * Sets up an AudioplayerActivity subclass whose track dialog mixes inherited info fields with
 * infoGenre and infoPath declared here. Its callbacks fill all six fields and call applyTrackInfo,
 * which composes them into infoDialogText in the order title, artist, album, genre, comment, path.
 * The factories bind each callback to this instance and, for the item-based ones, to that item.
 * Playlist access, load intents and the action prefix go through the paired PlaylistManager.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 * Besides its own fields they fill AudioplayerActivity's infoTitle, infoArtist, infoAlbum and
 * infoComment.
 */
public class Audioplayer_1583596364_a7a37548c1 extends AudioplayerActivity {

    /**
     * Holds the onStatus message when the code is -3 or -1.
     */
    String downloadMessage;
    /**
     * infoGenre and infoPath are filled by the info callback or the no-info runnable.
     */
    String infoGenre;
    String infoPath;
    /**
     * Set true before dialog 2 is shown, on both the info path and the no-info path.
     */
    boolean trackInfoReady;

    /**
     * Reads the fields when it is called, so callers set all six first.
     */
    @Override
    void applyTrackInfo() {
        infoDialogText = joinLines(infoTitle, infoArtist,
                infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596364_a7a37548c1_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596364_a7a37548c1_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596364_a7a37548c1_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596364_a7a37548c1_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596364_a7a37548c1_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596364_a7a37548c1_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596364_a7a37548c1_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596364_a7a37548c1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596364_a7a37548c1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The four arrays come in the order files, titles, descriptions, track types.
     */
    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596364_a7a37548c1_files, R.array.Audioplayer_1583596364_a7a37548c1_titles,
                R.array.Audioplayer_1583596364_a7a37548c1_descriptions, R.array.Audioplayer_1583596364_a7a37548c1_track_types};
    }
}
