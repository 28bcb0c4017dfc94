/*
 * Forwards download events for one AudioItem to the owning activity, passing each result to
 * handleDownloadResult along with the item.
 */
package com.lordenia.songs;

final class TrackLoadCallback implements Downloader.DownloadListener {
	final Audioplayer_1583596242_5299154571 owner;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1583596242_5299154571 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.handleDownloadResult(item, result);
	}

	@Override
	public final void onStatus(String message, int loadResult)
	{
		// Only codes -3 and -1 store the message. Other codes leave loadErrorMessage unchanged.
		if ((loadResult == -3) || (loadResult == -1)) owner.loadErrorMessage = message;
	}
}
