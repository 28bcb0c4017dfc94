/*
 * Runs when an item has no track info. It opens the info dialog from the item alone, after the
 * same dialog-3 removal and request reset as the info callback.
 */
package com.lordenia.songs;

/**
 * Fallback that opens the same info dialog with only the title and description. Dialog 3 is
 * removed first.
 */
final class Audioplayer_1583596314_1339c87811_RefreshRunnable implements Runnable {
    final Audioplayer_1583596314_1339c87811 activity;
    final AudioItem item;

    Audioplayer_1583596314_1339c87811_RefreshRunnable(Audioplayer_1583596314_1339c87811 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
        }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        // prepareTrackDialog runs here before the fields are set, which is the reverse of the info
        // callback's order.
        this.activity.prepareTrackDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        // applyTrackInfo must come after the field writes, so the composed text uses this item's
        // values.
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        // Opened after every field is set, so no stale values from an earlier track remain.
        this.activity.showDialog(2);
        }
}
