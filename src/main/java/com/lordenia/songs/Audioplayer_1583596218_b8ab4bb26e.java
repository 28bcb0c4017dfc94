/*
 * Ties one player screen to its own playlist manager and resource arrays, and plugs in four
 * helpers that each hold this activity. The load listener stores failedTrackUrl for error codes -3
 * and -1. The info callback and the refresh runnable write the info fields, build infoDialogText,
 * set trackInfoVisible and show dialog 2. The error runnable only removes dialog 3 and shows a
 * toast.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596218_b8ab4bb26e extends AudioplayerActivity {

    String failedTrackUrl;
    String infoGenre;
    String infoUrl;
    boolean trackInfoVisible;

    /** Dialog 2's text from this screen's fields. */
    @Override
    void applyTrackInfo() {
        // The last line, infoUrl, is filled from the item's path, and the helpers always empty
        // infoComment, so null track info for title A at path P yields A, four empty values, then
        // P.
        infoDialogText = joinLines(infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoUrl);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596218_b8ab4bb26e_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596218_b8ab4bb26e_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596218_b8ab4bb26e_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596218_b8ab4bb26e_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596218_b8ab4bb26e_files, R.array.Audioplayer_1583596218_b8ab4bb26e_titles,
                R.array.Audioplayer_1583596218_b8ab4bb26e_descriptions, R.array.Audioplayer_1583596218_b8ab4bb26e_track_types};
    }
}
