/*
 * Built per item by the 1d2f9dd230 screen; both callbacks act only on that screen, with onResult
 * forwarding the result and onStatus possibly overwriting loadErrorMessage.
 */
package com.lordenia.songs;

/**
 * Forwards a load result for one item to the player and keeps some error messages from the load.
 */
final class Audioplayer_1583596154_1d2f9dd230_DownloadListenerImpl
    implements Downloader.DownloadListener
{

    final Audioplayer_1583596154_1d2f9dd230 audioplayer;
    final AudioItem item;

    Audioplayer_1583596154_1d2f9dd230_DownloadListenerImpl(Audioplayer_1583596154_1d2f9dd230 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult loadresult)
    {
        // The item is the one captured in the constructor, so a result is always reported against
        // the item this listener was created for.
        audioplayer.handleDownloadResult(item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if(code == -3 || code == -1)
            audioplayer.loadErrorMessage = message;
    }
}
