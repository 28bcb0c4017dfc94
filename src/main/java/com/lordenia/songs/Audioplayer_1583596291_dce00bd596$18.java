package com.lordenia.songs;

/**
 * Fallback that shows only the item's title and path and blanks every other field.
 */
final class Audioplayer_1583596291_dce00bd596$18 implements Runnable {
    final Audioplayer_1583596291_dce00bd596 outer;
    final AudioItem item;

    Audioplayer_1583596291_dce00bd596$18(Audioplayer_1583596291_dce00bd596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583596291_dce00bd596.clearPendingLoad(Audioplayer_1583596291_dce00bd596$18.this.outer);
        // Unlike the metadata listener, resetTrackInfo runs here before the fields are filled in.
        Audioplayer_1583596291_dce00bd596.resetTrackInfo(Audioplayer_1583596291_dce00bd596$18.this.outer);
        Audioplayer_1583596291_dce00bd596$18.this.outer.title = this.item.title;
    	Audioplayer_1583596291_dce00bd596$18.this.outer.artist = "";
    	Audioplayer_1583596291_dce00bd596$18.this.outer.album = "";
    	Audioplayer_1583596291_dce00bd596$18.this.outer.genre = "";
    	Audioplayer_1583596291_dce00bd596$18.this.outer.comment = "";
        Audioplayer_1583596291_dce00bd596$18.this.outer.path = this.item.path;
        Audioplayer_1583596291_dce00bd596.refreshDisplay(Audioplayer_1583596291_dce00bd596$18.this.outer);
        Audioplayer_1583596291_dce00bd596$18.this.outer.infoLoaded = true;
        Audioplayer_1583596291_dce00bd596$18.this.outer.showDialog(2);
    }
}
