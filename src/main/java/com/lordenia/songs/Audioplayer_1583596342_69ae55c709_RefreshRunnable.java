/*
 * Builds the info dialog from the item alone, after the same dialog-3 removal and request reset as
 * the info callback.
 */
package com.lordenia.songs;

final class Audioplayer_1583596342_69ae55c709_RefreshRunnable
    implements Runnable
{

    Audioplayer_1583596342_69ae55c709_RefreshRunnable(Audioplayer_1583596342_69ae55c709 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    /**
     * Used when no metadata is available: only name and location are known, and the tag fields are
     * cleared so older values do not remain.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoRequest();
        // prepareTrackDialog runs here before the fields are set, which is the reverse of the info
        // callback's order.
        outer.prepareTrackDialog();
        outer.infoName = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoLocation = item.path;
        // applyTrackInfo comes after every field write, so the composed text matches this item.
        outer.applyTrackInfo();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }

    final Audioplayer_1583596342_69ae55c709 outer;

    final AudioItem item;
}
