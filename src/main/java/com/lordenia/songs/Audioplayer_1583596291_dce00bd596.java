/*
 * Sets up an AudioplayerActivity subclass whose callbacks reach it through four static helpers
 * instead of calling the activity directly. handleTrackInfo, clearPendingLoad and resetTrackInfo
 * each forward a single call to an AudioplayerActivity method on the given instance.
 * refreshDisplay composes the six track fields into infoDialogText. The factories hand this
 * instance to every callback, so the helpers always act on the screen that started the request,
 * and playlist access goes through the paired PlaylistManager.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596291_dce00bd596 extends AudioplayerActivity {

    /**
     * Holds the string passed to the download listener's onStatus when the code is -3 or -1.
     */
    String errorPath;
    /**
     * The fields from title to path are written by the info callback or the no-info runnable and
     * read by refreshDisplay.
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /**
     * Set true before dialog 2 is shown, on both the info path and the no-info path.
     */
    boolean infoLoaded;

    /**
     * Forwards a download result and its item to handleDownloadResult; the download listener's
     * onResult calls it.
     */
    static void handleTrackInfo(Audioplayer_1583596291_dce00bd596 activity, AudioItem item,
            DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    /**
     * Called by both the info callback and the no-info runnable right after dialog 3 is removed.
     */
    static void clearPendingLoad(Audioplayer_1583596291_dce00bd596 activity) {
        activity.resetTrackInfoRequest();
    }

    /**
     * It only calls prepareTrackDialog. The info callback runs it after setting the fields, while
     * the no-info runnable runs it before.
     */
    static void resetTrackInfo(Audioplayer_1583596291_dce00bd596 activity) {
        activity.prepareTrackDialog();
    }

    /**
     * The order is title, artist, album, genre, comment, path. The fields are read when the call
     * is made, so they must all be set first.
     */
    static void refreshDisplay(Audioplayer_1583596291_dce00bd596 activity) {
        activity.infoDialogText = joinLines(activity.title, activity.artist, activity.album,
                activity.genre, activity.comment, activity.path);
    }

    /**
     * Each factory passes this instance, so later static-helper calls act on the screen that
     * created the callback.
     */
    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596291_dce00bd596_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596291_dce00bd596_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596291_dce00bd596_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596291_dce00bd596_ToastRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596291_dce00bd596_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596291_dce00bd596_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596291_dce00bd596_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596291_dce00bd596_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596291_dce00bd596_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The four arrays come in the order files, titles, descriptions, track types, as in the other
     * screens.
     */
    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596291_dce00bd596_files, R.array.Audioplayer_1583596291_dce00bd596_titles,
                R.array.Audioplayer_1583596291_dce00bd596_descriptions, R.array.Audioplayer_1583596291_dce00bd596_track_types};
    }
}
