/*
 * Ties one player screen to its own playlist manager and resource arrays, with helpers that write
 * into this activity. Here the last dialog line is the inherited infoDescription, filled from the
 * item's description rather than its path, and the flag the helpers set is the inherited
 * infoDialogShown. The load listener keeps loadErrorMessage for status codes -3 and -1.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596154_1d2f9dd230 extends AudioplayerActivity {

    String loadErrorMessage;
    String infoGenre;

    /** Dialog 2's text from this screen's fields. */
    @Override
    void applyTrackInfo() {
        // With null track info and an item titled A described as B, the helpers pass A, four empty
        // strings, then B.
        infoDialogText = joinLines(infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoDescription);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596154_1d2f9dd230_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596154_1d2f9dd230_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596154_1d2f9dd230_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596154_1d2f9dd230_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // This manager's methods are newLoadIntent and getPackagePrefix rather than
        // createLoadIntent and getActionPrefix, while the overrides keep the base names.
        return Audioplayer_1583596154_1d2f9dd230_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596154_1d2f9dd230_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596154_1d2f9dd230_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596154_1d2f9dd230_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596154_1d2f9dd230_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596154_1d2f9dd230_files, R.array.Audioplayer_1583596154_1d2f9dd230_titles,
                R.array.Audioplayer_1583596154_1d2f9dd230_descriptions, R.array.Audioplayer_1583596154_1d2f9dd230_track_types};
    }
}
