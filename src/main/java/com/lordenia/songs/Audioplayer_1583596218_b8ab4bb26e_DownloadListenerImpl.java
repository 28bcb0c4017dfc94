/*
 * Built per item by the b8ab4bb26e screen; results go to handleDownloadResult with the captured
 * item, and status calls may overwrite failedTrackUrl, which keeps only the latest matching URL.
 */
package com.lordenia.songs;

final class Audioplayer_1583596218_b8ab4bb26e_DownloadListenerImpl implements Downloader.DownloadListener {
	final Audioplayer_1583596218_b8ab4bb26e	outer;
	final AudioItem				item;

	Audioplayer_1583596218_b8ab4bb26e_DownloadListenerImpl(Audioplayer_1583596218_b8ab4bb26e outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.handleDownloadResult(this.item, result);
	}

	@Override
	public final void onStatus(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL in failedTrackUrl; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.failedTrackUrl = url;
		}
	}
}
