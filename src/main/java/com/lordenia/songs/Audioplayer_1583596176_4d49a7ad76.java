/*
 * Ties one player screen to the shared PlaylistManager class rather than a per-screen manager, and
 * plugs in helpers that write into its own track fields. The load listener stores failedUrl for
 * status ids -3 and -1. The info callback and the refresh runnable fill the six track fields, call
 * applyTrackInfo, set trackInfoLoaded and show dialog 2. None of the inherited info fields feeds
 * this screen's dialog text.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596176_4d49a7ad76 extends AudioplayerActivity {

    String failedUrl;
    String trackTitle;
    String trackGroup;
    String trackVersion;
    String trackAlbum;
    String trackAlbumDetails;
    String trackFile;
    boolean trackInfoLoaded;

    /** Dialog 2's text from this screen's fields. */
    @Override
    void applyTrackInfo() {
        // The info callback puts the track year into trackVersion and always leaves
        // trackAlbumDetails empty, so with info artist X, year Y and album Z the lines are title,
        // X, Y, Z, empty, then path.
        infoDialogText = joinLines(trackTitle, trackGroup, trackVersion,
                trackAlbum, trackAlbumDetails, trackFile);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596176_4d49a7ad76_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596176_4d49a7ad76_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596176_4d49a7ad76_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596176_4d49a7ad76_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596176_4d49a7ad76_files, R.array.Audioplayer_1583596176_4d49a7ad76_titles,
                R.array.Audioplayer_1583596176_4d49a7ad76_descriptions, R.array.Audioplayer_1583596176_4d49a7ad76_track_types};
    }
}
