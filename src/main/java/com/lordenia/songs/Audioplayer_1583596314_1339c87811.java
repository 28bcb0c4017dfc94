/*
 * Sets up an AudioplayerActivity subclass that declares no track fields of its own and does not
 * override applyTrackInfo. Its callbacks write the inherited info fields and rely on the base
 * method to compose them. The factories bind each callback to this instance and, where needed, to
 * one item. Playlist state, load intents and the action prefix go through the paired
 * PlaylistManager.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks. They fill AudioplayerActivity's info
 * fields, which its applyTrackInfo composes.
 */
public class Audioplayer_1583596314_1339c87811 extends AudioplayerActivity {

    /**
     * Set by the download listener's onStatus to its message when the code is -3 or -1.
     */
    String downloadMessage;
    /**
     * Set true by both the info callback and the no-info runnable before dialog 2 is shown.
     */
    boolean showingTrackInfo;

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596314_1339c87811_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596314_1339c87811_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596314_1339c87811_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596314_1339c87811_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596314_1339c87811_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596314_1339c87811_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596314_1339c87811_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596314_1339c87811_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596314_1339c87811_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The four arrays come in the order files, titles, descriptions, track types.
     */
    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596314_1339c87811_files, R.array.Audioplayer_1583596314_1339c87811_titles,
                R.array.Audioplayer_1583596314_1339c87811_descriptions, R.array.Audioplayer_1583596314_1339c87811_track_types};
    }
}
