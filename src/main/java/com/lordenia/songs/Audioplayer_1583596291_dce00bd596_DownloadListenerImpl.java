/*
 * Relays one download's callbacks to the screen that created it: results go through the screen's
 * static helper, and status strings are written straight into a screen field.
 */
package com.lordenia.songs;

/**
 * Load callback tied to one outer instance and one item. It forwards results to the static
 * handleTrackInfo.
 */
final class Audioplayer_1583596291_dce00bd596_DownloadListenerImpl implements Downloader.DownloadListener {
    /**
     * outer and item are fixed at construction, so every result this listener reports is paired
     * with the same item.
     */
    final Audioplayer_1583596291_dce00bd596 outer;
    final AudioItem item;

    Audioplayer_1583596291_dce00bd596_DownloadListenerImpl(Audioplayer_1583596291_dce00bd596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onResult(DownloadResult result) {
        // handleTrackInfo is static, so the outer instance is passed to it explicitly.
        Audioplayer_1583596291_dce00bd596.handleTrackInfo(outer, this.item, result);
    }

    @Override
	public final void onStatus(String errorPath, int result) {
        // only these two result codes remember the failing path
        if(result == -3 || result == -1) {
        	// Any other code leaves errorPath as it was, so a string from an earlier call can
        	// remain.
        	outer.errorPath = errorPath;
        }
    }
}
