/*
 * Ties one player screen to its own playlist manager and resource arrays, and plugs in four
 * helpers that each hold this activity. The load listener stores loadErrorMessage for status codes
 * -3 and -1 and hands results to handleDownloadResult. The info callback and the refresh runnable
 * fill the info fields, call applyTrackInfo, set showingTrackInfo and show dialog 2. The error
 * runnable only closes dialog 3 and shows a toast.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596131_eb151a3ce0 extends AudioplayerActivity {

    String loadErrorMessage;
    String infoGenre;
    String infoFileName;
    boolean showingTrackInfo;

    /** Dialog 2's text from this screen's fields. */
    @Override
    void applyTrackInfo() {
        // Both helpers that call this set infoComment to empty and infoFileName to the item's
        // path, so with null track info for an item titled A at path p the six values are A, four
        // empty strings, then p.
        infoDialogText = joinLines(infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoFileName);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596131_eb151a3ce0_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596131_eb151a3ce0_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596131_eb151a3ce0_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596131_eb151a3ce0_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596131_eb151a3ce0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596131_eb151a3ce0_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596131_eb151a3ce0_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596131_eb151a3ce0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596131_eb151a3ce0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596131_eb151a3ce0_files, R.array.Audioplayer_1583596131_eb151a3ce0_titles,
                R.array.Audioplayer_1583596131_eb151a3ce0_descriptions, R.array.Audioplayer_1583596131_eb151a3ce0_track_types};
    }
}
