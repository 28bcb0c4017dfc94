/*
 * Used for streams, which have no file whose tags can be read. showTrackInfo runs it directly, on
 * the UI thread when a tap starts it.
 */
package com.lordenia.songs;

/**
 * Shows the info dialog with only the item's title and description; artist, album, year and
 * comment are always blank.
 */
final class AudioplayerActivity_RefreshRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_RefreshRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        // Removing the old dialog before the text is set works because the new dialog is built
        // only by showDialog, after applyTrackInfo.
        this.activity.prepareTrackDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
