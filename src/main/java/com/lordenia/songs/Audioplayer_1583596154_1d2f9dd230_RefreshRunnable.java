/*
 * Built per item by createNoInfoRunnable of the 1d2f9dd230 screen; run writes the same fields and
 * flag as the info callback, except that prepareTrackDialog comes before the writes rather than
 * after them.
 */
package com.lordenia.songs;

/**
 * Shows dialog 2 for an item without track info, using only the item's own title and description.
 */
final class Audioplayer_1583596154_1d2f9dd230_RefreshRunnable
    implements Runnable
{

    final Audioplayer_1583596154_1d2f9dd230 audioplayer;
    final AudioItem item;

    Audioplayer_1583596154_1d2f9dd230_RefreshRunnable(Audioplayer_1583596154_1d2f9dd230 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfoRequest();
        audioplayer.prepareTrackDialog();
        audioplayer.infoTitle = item.title;
        // These fields are cleared so details from an earlier item do not appear.
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        // Placed after the writes so that infoDialogText reflects this item; placed before them,
        // it would reflect the previous one.
        audioplayer.applyTrackInfo();
        audioplayer.infoDialogShown = true;
        audioplayer.showDialog(2);
    }
}
