/*
 * Plugs this AudioplayerActivity subclass into its own callback classes, PlaylistManager and
 * string-array resources. The base activity calls the create factories to get a download listener,
 * an info callback, a no-info runnable and an error runnable. Each one gets this instance so it
 * can write the track fields declared here. Those callbacks then call applyTrackInfo, which passes
 * the six fields to joinLines and stores the result in infoDialogText. Playlist state is read and
 * written through static methods of the paired PlaylistManager, not through a field of this
 * activity.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen with its own track-info callbacks and the fields they fill.
 */
public class Audioplayer_1583596266_5baf93eb23 extends AudioplayerActivity {

    /**
     * Set by the download listener's onStatus to its string argument when the code is -3 or -1.
     */
    String downloadError;
    /**
     * The six fields from trackTitle to trackPath are written by the info callback or the no-info
     * runnable, and then read by applyTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * Both the info callback and the no-info runnable set this to true before dialog 2 is shown.
     */
    boolean trackDialogShown;

    /**
     * The arguments go to joinLines in a fixed order: title, artist, album, genre, comment, path.
     * The method reads whatever the fields hold when it is called, so callers set all six first.
     */
    @Override
    void applyTrackInfo() {
        infoDialogText = joinLines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackPath);
    }

    /**
     * Each factory builds a new object bound to this activity, and the item-based ones also to
     * that item. A late callback therefore still writes into the instance and item it was created
     * for.
     */
    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583596266_5baf93eb23_DownloadListenerImpl(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583596266_5baf93eb23_InfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1583596266_5baf93eb23_RefreshRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1583596266_5baf93eb23_ToastRunnable(this);
    }

    /**
     * Intent building and the action prefix go through static helpers of the PlaylistManager
     * paired with this screen.
     */
    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596266_5baf93eb23_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596266_5baf93eb23_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596266_5baf93eb23_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1583596266_5baf93eb23_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596266_5baf93eb23_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Every screen returns its own four arrays in the same order: files, titles, descriptions,
     * track types.
     */
    @Override
    protected int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1583596266_5baf93eb23_files, R.array.Audioplayer_1583596266_5baf93eb23_titles,
                R.array.Audioplayer_1583596266_5baf93eb23_descriptions, R.array.Audioplayer_1583596266_5baf93eb23_track_types};
    }
}
