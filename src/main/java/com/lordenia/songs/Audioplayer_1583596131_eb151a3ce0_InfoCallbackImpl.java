/*
 * Built per item by the eb151a3ce0 screen's createInfoCallback; onTrackInfo writes six info fields
 * on that screen, builds infoDialogText through applyTrackInfo and then opens dialog 2.
 */
package com.lordenia.songs;

/**
 * Fills the track info fields from the audio item and the returned metadata, then swaps dialog 3
 * for dialog 2.
 */
final class Audioplayer_1583596131_eb151a3ce0_InfoCallbackImpl
implements InfoCallback {
    final Audioplayer_1583596131_eb151a3ce0 activity;
    final AudioItem item;

    Audioplayer_1583596131_eb151a3ce0_InfoCallbackImpl(Audioplayer_1583596131_eb151a3ce0 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards dialog 3 rather than only hiding it, so a later showDialog(3)
        // creates a new one instead of reusing it.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty. Title and file name always come
        // from the audio item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.path;
        // Runs only after all six fields are set, because it reads them to build the dialog 2
        // text; with a null trackInfo only the title and file name values are non-empty.
        this.activity.applyTrackInfo();
        // Set before showDialog, so the dialog sees the flag when it is built.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
