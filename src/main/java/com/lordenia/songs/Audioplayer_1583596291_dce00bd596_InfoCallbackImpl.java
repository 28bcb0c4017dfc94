/*
 * Turns a finished track-info lookup for one item into the screen's info dialog. It writes the
 * screen's fields directly and uses the static helpers for the request reset, the text composition
 * and the dialog preparation.
 */
package com.lordenia.songs;

/**
 * Listener that fills the outer display fields from loaded metadata for one item.
 */
final class Audioplayer_1583596291_dce00bd596_InfoCallbackImpl implements InfoCallback {
    final Audioplayer_1583596291_dce00bd596 outer;
    final AudioItem item;

    Audioplayer_1583596291_dce00bd596_InfoCallbackImpl(Audioplayer_1583596291_dce00bd596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed and the pending load cleared on every call, whether or not ti is
        // null.
        outer.removeDialog(3);
        Audioplayer_1583596291_dce00bd596.clearPendingLoad(outer);
        outer.title = this.item.title;

        // A null TrackInfo leaves artist, album and genre empty rather than keeping values from an
        // earlier track.
        if(ti != null) {
        	outer.artist = ti.artist;
        	outer.album = ti.album;
        	outer.genre = ti.genre;
        } else {
        	outer.artist = "";
        	outer.album = "";
        	outer.genre = "";
        }

        // Comment is always cleared, because nothing from TrackInfo fills it.
        outer.comment = "";
        outer.path = this.item.path;
        // refreshDisplay must follow every field write because it reads the fields when it is
        // called. Moving it earlier would compose the previous item's values.
        Audioplayer_1583596291_dce00bd596.refreshDisplay(outer);

        // infoLoaded is set before resetTrackInfo and before dialog 2 is shown.
        outer.infoLoaded = true;
        Audioplayer_1583596291_dce00bd596.resetTrackInfo(outer);
        outer.showDialog(2);
    }
}
