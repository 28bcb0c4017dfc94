/*
 * Built per item by the 4d49a7ad76 screen; results go to handleDownloadResult together with the
 * captured item, and status calls may set failedUrl on the owner.
 */
package com.lordenia.songs;

/**
 * Listener bound to one item. On completion it hands the owner, the item and the result to
 * handleDownloadResult.
 */
final class Audioplayer_1583596176_4d49a7ad76_DownloadListenerImpl implements Downloader.DownloadListener {
	final AudioItem item;
	final Audioplayer_1583596176_4d49a7ad76 owner;

	Audioplayer_1583596176_4d49a7ad76_DownloadListenerImpl(Audioplayer_1583596176_4d49a7ad76 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// From DownloadListener
	@Override
	public final void onResult(DownloadResult result) {
		 owner.handleDownloadResult(item, result);
	}

	// From DownloadListener
	@Override
	public final void onStatus(String url, int id) {
		// Only ids -3 and -1 record the url in owner.failedUrl. Every other id is ignored.
		switch (id) {
			case -3:
			case -1:
				// A later -3 or -1 status replaces the value stored by an earlier one, so
				// failedUrl holds only the latest.
				owner.failedUrl = url;
				break;
			case -2: 
			default:
				break;
		}
	}
}//class
