/*
 * Handles an item that has no track info. It does the same dialog-3 removal and request reset as
 * the info callback, then opens dialog 2 with fields built from the item alone.
 */
package com.lordenia.songs;

final class Audioplayer_1583596266_5baf93eb23_RefreshRunnable implements Runnable {
    final Audioplayer_1583596266_5baf93eb23 activity;
    final AudioItem item;

    Audioplayer_1583596266_5baf93eb23_RefreshRunnable(final Audioplayer_1583596266_5baf93eb23 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    /**
     * Shows the track dialog with only the item's title and path, and blank metadata. Here
     * prepareTrackDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.prepareTrackDialog();
        this.activity.trackTitle = item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = item.path;
        // applyTrackInfo still runs after the field writes, so infoDialogText matches this item's
        // values when dialog 2 opens, whatever prepareTrackDialog did earlier.
        this.activity.applyTrackInfo();
        this.activity.trackDialogShown = true;
        this.activity.showDialog(2);
    }
}
