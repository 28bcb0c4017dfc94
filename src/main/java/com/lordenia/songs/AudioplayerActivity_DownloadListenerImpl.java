/*
 * The default Downloader listener. A result goes to handleDownloadResult with the item captured at
 * the tap, and an error status with certain codes leaves its message on the activity.
 */
package com.lordenia.songs;

/**
 * Forwards the finished download data for the captured item to the activity.
 */
final class AudioplayerActivity_DownloadListenerImpl implements Downloader.DownloadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity_DownloadListenerImpl(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // There is no thread hand-off here; handleDownloadResult posts to the UI thread itself.
        this.activity.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onStatus(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 update lastErrorMessage; every other code is ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastErrorMessage = errorMessage;
        }
    }
}
