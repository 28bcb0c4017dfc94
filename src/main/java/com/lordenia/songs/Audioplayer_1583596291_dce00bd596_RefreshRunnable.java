/*
 * Runs when an item has no track info. It does the same dialog-3 removal and load reset as the
 * info callback, then rebuilds the shared track fields from the item alone before dialog 2 opens.
 */
package com.lordenia.songs;

/**
 * Fallback that shows only the item's title and path and blanks every other field.
 */
final class Audioplayer_1583596291_dce00bd596_RefreshRunnable implements Runnable {
    final Audioplayer_1583596291_dce00bd596 outer;
    final AudioItem item;

    Audioplayer_1583596291_dce00bd596_RefreshRunnable(Audioplayer_1583596291_dce00bd596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583596291_dce00bd596.clearPendingLoad(outer);
        // Unlike the metadata listener, resetTrackInfo runs here before the fields are filled in.
        Audioplayer_1583596291_dce00bd596.resetTrackInfo(outer);
        outer.title = this.item.title;
    	outer.artist = "";
    	outer.album = "";
    	outer.genre = "";
    	outer.comment = "";
        outer.path = this.item.path;
        // refreshDisplay comes after the field writes, so infoDialogText reflects them by the time
        // dialog 2 opens.
        Audioplayer_1583596291_dce00bd596.refreshDisplay(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
