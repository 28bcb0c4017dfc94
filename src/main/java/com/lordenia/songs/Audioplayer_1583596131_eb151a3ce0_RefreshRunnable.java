/*
 * Built per item by createNoInfoRunnable of the eb151a3ce0 screen; run writes the same six fields
 * and flag as the info callback, but calls prepareTrackDialog before filling the fields rather
 * than after.
 */
package com.lordenia.songs;

/**
 * Shows the same info dialog as the metadata listener, but with only title and file name. Artist,
 * album, genre and comment are always empty.
 */
final class Audioplayer_1583596131_eb151a3ce0_RefreshRunnable
implements Runnable {
    final Audioplayer_1583596131_eb151a3ce0 activity;
    final AudioItem item;

    Audioplayer_1583596131_eb151a3ce0_RefreshRunnable(Audioplayer_1583596131_eb151a3ce0 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.prepareTrackDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.path;
        // applyTrackInfo reads the fields just written, so moving it above them would build
        // infoDialogText from the previous item's values.
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
