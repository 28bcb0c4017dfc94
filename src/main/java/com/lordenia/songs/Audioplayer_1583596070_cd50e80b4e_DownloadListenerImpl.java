/*
 * Passes download callbacks for one AudioItem back to the activity that created this listener.
 */
package com.lordenia.songs;

/**
 * Forwards a finished download of item to handleDownloadResult and keeps the last reported content
 * type.
 */
final class Audioplayer_1583596070_cd50e80b4e_DownloadListenerImpl implements
    Downloader.DownloadListener {
  final Audioplayer_1583596070_cd50e80b4e activity;
  final AudioItem item;

  Audioplayer_1583596070_cd50e80b4e_DownloadListenerImpl(
      Audioplayer_1583596070_cd50e80b4e activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result) {
    activity.handleDownloadResult(item, result);
  }

  @Override
  public final void onStatus(String contentType, int statusCode) {
    // Only status codes -3 and -1 record the content type, and both store it the same way; any
    // other code leaves lastContentType unchanged.
    if (statusCode == -3) {
      activity.lastContentType = contentType;
    } else if (statusCode == -1) {
      activity.lastContentType = contentType;
    }
  }
}
