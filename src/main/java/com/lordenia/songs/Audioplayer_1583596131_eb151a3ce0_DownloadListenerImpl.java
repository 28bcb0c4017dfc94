/*
 * Built per item by the eb151a3ce0 screen; the listener writes only to that screen, storing a
 * status message in loadErrorMessage and passing the final result on.
 */
package com.lordenia.songs;

/**
 * Receives load callbacks for one captured audio item and passes the result back to the outer
 * instance.
 */
final class Audioplayer_1583596131_eb151a3ce0_DownloadListenerImpl
implements Downloader.DownloadListener {
    final Audioplayer_1583596131_eb151a3ce0 activity;
    final AudioItem item;

    Audioplayer_1583596131_eb151a3ce0_DownloadListenerImpl(Audioplayer_1583596131_eb151a3ce0 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message, and each one overwrites the previous message.
        if (code == -3 || code == -1) {
            this.activity.loadErrorMessage = message;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item sent is the one captured when the listener was built, so each result is paired
        // with the item it was created for.
        this.activity.handleDownloadResult(this.item, result);
    }
}
