/*
 * Sets up an AudioplayerActivity subclass whose track dialog combines its own fields with
 * inherited info fields. Its callbacks write infoName and infoLocation here plus the inherited
 * ones, then call applyTrackInfo to compose all six into infoDialogText. The factories bind each
 * callback to this instance and, for the item-based ones, to that item. Playlist access goes
 * through the manager's getPrefix, getLoadedPlaylist and setLoadedPlaylist.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 * Besides its own fields they fill AudioplayerActivity's infoTitle (the tag's title), infoArtist,
 * infoAlbum and infoComment.
 */
public class Audioplayer_1583596342_69ae55c709 extends AudioplayerActivity {

    /**
     * Receives the onStatus message when the code is -3 or -1.
     */
    String statusMessage;
    /**
     * Holds the playlist item's title, while the title from TrackInfo goes to infoTitle.
     */
    String infoName;
    /**
     * Holds the item's path, which becomes the last line of the composed text.
     */
    String infoLocation;
    /**
     * Set true before dialog 2 is shown, on both the info path and the no-info path.
     */
    boolean infoLoaded;

    /**
     * The order is infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation, so the
     * item title comes first and the path last. The fields are read when the call is made.
     */
    @Override
    void applyTrackInfo() {
        infoDialogText = joinLines(infoName, infoTitle,
                infoArtist, infoAlbum, infoComment,
                infoLocation);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596342_69ae55c709_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596342_69ae55c709_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596342_69ae55c709_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596342_69ae55c709_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596342_69ae55c709_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596342_69ae55c709_PlaylistManager.getPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596342_69ae55c709_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596342_69ae55c709_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596342_69ae55c709_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596342_69ae55c709_files, R.array.Audioplayer_1583596342_69ae55c709_titles,
                R.array.Audioplayer_1583596342_69ae55c709_descriptions, R.array.Audioplayer_1583596342_69ae55c709_track_types};
    }
}
