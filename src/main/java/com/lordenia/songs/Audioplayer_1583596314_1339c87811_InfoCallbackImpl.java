/*
 * Handles a completed track-info lookup for one item. It writes the inherited info fields,
 * composes them with applyTrackInfo and opens dialog 2 after prepareTrackDialog.
 */
package com.lordenia.songs;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2. Dialog 3 is removed
 * first.
 */
final class Audioplayer_1583596314_1339c87811_InfoCallbackImpl implements InfoCallback {
    final Audioplayer_1583596314_1339c87811 activity;
    final AudioItem item;

    Audioplayer_1583596314_1339c87811_InfoCallbackImpl(Audioplayer_1583596314_1339c87811 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        // Title and description come from the item, not from TrackInfo, so they are filled even
        // when trackInfo is null. TrackInfo here supplies only artist, album and year.
        this.activity.infoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // title and description.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // infoComment is blanked on both branches because nothing from TrackInfo fills it.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackDialog();
        // Shown last, so the dialog reads the fields set above.
        this.activity.showDialog(2);
        }
}
