/*
 * Connects a Downloader to one screen and one item. It holds no state beyond those two final
 * references set in the constructor.
 */
package com.lordenia.songs;

/**
 * Forwards download results and selected status messages to the outer activity for one captured
 * item.
 */
final class Audioplayer_1583596314_1339c87811_DownloadListenerImpl implements Downloader.DownloadListener {
    final Audioplayer_1583596314_1339c87811 activity;
    final AudioItem item;

    Audioplayer_1583596314_1339c87811_DownloadListenerImpl(Audioplayer_1583596314_1339c87811 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
        }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.handleDownloadResult(this.item, downloadResult);
        }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -3 and -1 store the message; every other code is ignored.
        if (code != -3) {
            if (code != -1) {
                return;
                }
            }
        this.activity.downloadMessage = message;
        }
}
