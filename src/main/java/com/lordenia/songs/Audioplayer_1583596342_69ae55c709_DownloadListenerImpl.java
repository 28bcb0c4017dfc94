/*
 * Passes a finished download to the screen's handleDownloadResult and may store a status message.
 * It keeps only the two final references set in the constructor.
 */
package com.lordenia.songs;

/**
 * Load callback bound to one AudioItem; the result is passed back to the outer class together with
 * that item.
 */
final class Audioplayer_1583596342_69ae55c709_DownloadListenerImpl
    implements Downloader.DownloadListener
{

    Audioplayer_1583596342_69ae55c709_DownloadListenerImpl(Audioplayer_1583596342_69ae55c709 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only progress codes -3 and -1 update the status message; all other codes are ignored.
        if (i == -3 || i == -1)
            outer.statusMessage = s;
    }

    /**
     * Both references are final and set once, so each listener serves one screen and one item for
     * its whole life.
     */
    final Audioplayer_1583596342_69ae55c709 outer;

    final AudioItem item;
}
