/*
 * Relays one download's callbacks to the owning screen. It holds only the owner and item
 * references set in the constructor.
 */
package com.lordenia.songs;

final class Audioplayer_1583596364_a7a37548c1_DownloadListenerImpl implements Downloader.DownloadListener {
    /**
     * Both references are final, so a listener is tied to one screen and one item for its
     * lifetime.
     */
    final Audioplayer_1583596364_a7a37548c1 owner;
    final AudioItem item;

    Audioplayer_1583596364_a7a37548c1_DownloadListenerImpl(final Audioplayer_1583596364_a7a37548c1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.owner.downloadMessage = message;
        }
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // The finished download is handed back to the owner, together with the item it was for.
        this.owner.handleDownloadResult(this.item, downloadResult);
    }
}
