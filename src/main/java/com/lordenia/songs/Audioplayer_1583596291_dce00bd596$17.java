package com.lordenia.songs;

/**
 * Listener that fills the outer display fields from loaded metadata for one item.
 */
final class Audioplayer_1583596291_dce00bd596$17 implements InfoCallback {
    final Audioplayer_1583596291_dce00bd596 outer;
    final AudioItem item;

    Audioplayer_1583596291_dce00bd596$17(Audioplayer_1583596291_dce00bd596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        Audioplayer_1583596291_dce00bd596.clearPendingLoad(Audioplayer_1583596291_dce00bd596$17.this.outer);
        Audioplayer_1583596291_dce00bd596$17.this.outer.title = this.item.title;

        // A null TrackInfo leaves artist, album and genre empty rather than keeping values from an
        // earlier track.
        if(ti != null) {
        	Audioplayer_1583596291_dce00bd596$17.this.outer.artist = ti.artist;
        	Audioplayer_1583596291_dce00bd596$17.this.outer.album = ti.album;
        	Audioplayer_1583596291_dce00bd596$17.this.outer.genre = ti.genre;
        } else {
        	Audioplayer_1583596291_dce00bd596$17.this.outer.artist = "";
        	Audioplayer_1583596291_dce00bd596$17.this.outer.album = "";
        	Audioplayer_1583596291_dce00bd596$17.this.outer.genre = "";
        }

        // Comment is always cleared, because nothing from TrackInfo fills it.
        Audioplayer_1583596291_dce00bd596$17.this.outer.comment = "";
        Audioplayer_1583596291_dce00bd596$17.this.outer.path = this.item.path;
        Audioplayer_1583596291_dce00bd596.refreshDisplay(Audioplayer_1583596291_dce00bd596$17.this.outer);

        // infoLoaded is set before resetTrackInfo and before dialog 2 is shown.
        Audioplayer_1583596291_dce00bd596$17.this.outer.infoLoaded = true;
        Audioplayer_1583596291_dce00bd596.resetTrackInfo(Audioplayer_1583596291_dce00bd596$17.this.outer);
        Audioplayer_1583596291_dce00bd596$17.this.outer.showDialog(2);
    }
}
