/*
 * Builds the owner's info dialog from the item alone when no track info is available, blanking
 * artist, album, genre and comment.
 */
package com.lordenia.songs;

final class Audioplayer_1583596364_a7a37548c1_RefreshRunnable implements Runnable {
    final Audioplayer_1583596364_a7a37548c1 owner;
    final AudioItem item;

    Audioplayer_1583596364_a7a37548c1_RefreshRunnable(final Audioplayer_1583596364_a7a37548c1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same fields as the null-info case in the info callback. Here prepareTrackDialog runs before
        // the fields are filled and before trackInfoReady is set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoRequest();
        this.owner.prepareTrackDialog();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        // applyTrackInfo still follows the field writes, so an item with title T and path P passes
        // T, four empty strings and P to joinLines before dialog 2 opens.
        this.owner.applyTrackInfo();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
