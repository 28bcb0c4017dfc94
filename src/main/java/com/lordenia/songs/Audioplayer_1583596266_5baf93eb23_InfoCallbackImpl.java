/*
 * Turns the result of a track-info lookup for one item into the screen's track dialog. It closes
 * dialog 3, clears the pending request, writes the six track fields, composes them with
 * applyTrackInfo, then prepares and shows dialog 2.
 */
package com.lordenia.songs;

final class Audioplayer_1583596266_5baf93eb23_InfoCallbackImpl implements InfoCallback {
    final Audioplayer_1583596266_5baf93eb23 activity;
    final AudioItem item;

    Audioplayer_1583596266_5baf93eb23_InfoCallbackImpl(final Audioplayer_1583596266_5baf93eb23 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    /**
     * Fills the track dialog from the looked-up info. A null result leaves artist, album and genre
     * blank, but the item's title and path are still shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is closed and the pending request is cleared first, on every outcome including
        // a null result.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.trackTitle = item.title;
        if (result != null) {
            this.activity.trackArtist = result.artist;
            this.activity.trackAlbum = result.album;
            this.activity.trackGenre = result.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // Only artist, album and genre come from TrackInfo, so the comment is blanked on both
        // branches.
        this.activity.trackComment = "";
        this.activity.trackPath = item.path;
        // The fields are applied before prepareTrackDialog and showDialog(2), so the dialog opens
        // with these values.
        this.activity.applyTrackInfo();
        // The flag is set before prepareTrackDialog, so that method runs with trackDialogShown
        // already true.
        this.activity.trackDialogShown = true;
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
