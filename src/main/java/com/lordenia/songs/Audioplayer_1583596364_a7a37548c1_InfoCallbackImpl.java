/*
 * Turns a finished track-info lookup for one item into the owner's info dialog. It writes the six
 * info fields, composes them with applyTrackInfo, then prepares and shows dialog 2.
 */
package com.lordenia.songs;

final class Audioplayer_1583596364_a7a37548c1_InfoCallbackImpl implements InfoCallback {
    final Audioplayer_1583596364_a7a37548c1 owner;
    final AudioItem item;

    Audioplayer_1583596364_a7a37548c1_InfoCallbackImpl(final Audioplayer_1583596364_a7a37548c1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first. Title and path always come from the item. Without track info,
        // artist, album and genre become empty. The comment is always cleared.
        this.owner.removeDialog(3);
        // The pending request is cleared before any field write, on both the null and the non-null
        // path.
        this.owner.resetTrackInfoRequest();
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        // applyTrackInfo must follow every field write because it reads the fields when it is
        // called. Moving it above the branch, for example, would compose the previous item's
        // artist.
        this.owner.applyTrackInfo();
        // trackInfoReady is set before prepareTrackDialog runs and before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
