/*
 * Ties one player screen to its own playlist manager and resource arrays, and plugs in
 * screen-specific helpers for load results, track info, missing info and errors. Each factory
 * builds a new helper from this activity and, where one is given, the item, so every helper is
 * bound to this instance. applyTrackInfo turns three inherited info fields and three of this
 * class's fields into infoDialogText for dialog 2.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596070_cd50e80b4e extends AudioplayerActivity {

    String lastContentType;
    String infoDetails;
    String infoExtra;
    String infoLocation;
    boolean trackInfoReady;

    /** Dialog 2's text from this screen's fields. */
    @Override
    void applyTrackInfo() {
        // The argument order sets the dialog's line order: title, artist and album come from the
        // base class, then infoDetails, infoExtra and infoLocation from this class.
        infoDialogText = joinLines(infoTitle, infoArtist, infoAlbum,
                infoDetails, infoExtra, infoLocation);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596070_cd50e80b4e_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596070_cd50e80b4e_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596070_cd50e80b4e_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596070_cd50e80b4e_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Load intents, the action prefix and playlist storage all go through static methods of
        // this screen's own manager class.
        return Audioplayer_1583596070_cd50e80b4e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596070_cd50e80b4e_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596070_cd50e80b4e_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596070_cd50e80b4e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596070_cd50e80b4e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596070_cd50e80b4e_files, R.array.Audioplayer_1583596070_cd50e80b4e_titles,
                R.array.Audioplayer_1583596070_cd50e80b4e_descriptions, R.array.Audioplayer_1583596070_cd50e80b4e_track_types};
    }
}
