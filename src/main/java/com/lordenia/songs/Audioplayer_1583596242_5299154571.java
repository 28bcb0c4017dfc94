/*
 * Ties one player screen to its own playlist manager and resource arrays, and plugs in helper
 * classes for load results, track info, missing info and errors, each built from this activity
 * and, where one is given, the item. Its dialog text comes only from six trackInfo fields declared
 * here, not from the inherited info fields.
 */
package com.lordenia.songs;

import android.content.Intent;

/**
 * An audio-player screen whose track-info callbacks are TrackLoadCallback, TrackInfoCallback,
 * ShowTrackRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1583596242_5299154571 extends AudioplayerActivity {

    String loadErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoNotes;
    String trackInfoSource;
    boolean trackInfoReady;

    @Override
    void applyTrackInfo() {
        // The argument order sets the line order of dialog 2: title, artist, album, comment,
        // notes, then source.
        infoDialogText = joinLines(trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoComment, trackInfoNotes,
                trackInfoSource);
    }

    @Override
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1583596242_5299154571_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1583596242_5299154571_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1583596242_5299154571_PlaylistManager.class;
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Unlike the other screens, this manager's accessors are getLoadedPlaylist and
        // setLoadedPlaylist; the overrides still map them onto the base names.
        return Audioplayer_1583596242_5299154571_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596242_5299154571_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        // Ids are given in the order files, titles, descriptions, track types, all from this
        // screen's own resource set.
        return new int[] {R.array.Audioplayer_1583596242_5299154571_files, R.array.Audioplayer_1583596242_5299154571_titles,
                R.array.Audioplayer_1583596242_5299154571_descriptions, R.array.Audioplayer_1583596242_5299154571_track_types};
    }
}
