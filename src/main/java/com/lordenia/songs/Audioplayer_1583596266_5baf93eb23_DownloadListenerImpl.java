/*
 * Relays one download's callbacks to the screen that created it. onResult hands the result to
 * handleDownloadResult together with the item captured at construction, and onStatus may record a
 * message on the screen.
 */
package com.lordenia.songs;

/**
 * Forwards download results to the activity for the given item, and keeps only some error
 * messages.
 */
final class Audioplayer_1583596266_5baf93eb23_DownloadListenerImpl implements Downloader.DownloadListener {
    final Audioplayer_1583596266_5baf93eb23 activity;
    final AudioItem item;

    Audioplayer_1583596266_5baf93eb23_DownloadListenerImpl(final Audioplayer_1583596266_5baf93eb23 audioplayer, final AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    /**
     * The item comes from construction, not from the result, so each result is always paired with
     * the item this listener was made for.
     */
    @Override
    public final void onResult(final DownloadResult data) {
        this.activity.handleDownloadResult(this.item, data);
    }

    @Override
    public final void onStatus(final String string, final int errorCode) {
        // Only error codes -3 and -1 store the message in downloadError. Any other code leaves it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.downloadError = string;
        }
    }
}
