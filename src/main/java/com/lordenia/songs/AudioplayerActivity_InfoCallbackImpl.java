/*
 * Runs on the UI thread through handleDownloadResult's InfoDelivery. The title and description
 * always come from the playlist item; only artist, album and year come from the tags.
 */
package com.lordenia.songs;

/**
 * Fills the info fields for the captured item and shows dialog 2 once dialog 3 is removed.
 */
final class AudioplayerActivity_InfoCallbackImpl implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_InfoCallbackImpl(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog and the finished fetch are cleared first.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment field is always cleared, whatever the track info holds.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        // The text is composed before the dialog is removed and shown again, so the rebuilt dialog
        // carries it.
        this.activity.applyTrackInfo();
        this.activity.infoDialogShown = true;
        // Removing the old dialog makes showDialog build a new one instead of reusing the previous
        // track's dialog.
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
