package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog without extra track details.
 */
final class Audio471013$18 implements Runnable
{
    final Audio471013  this$0;
    final AudioItem  item;

    Audio471013$18(Audio471013 audio471013,
                   AudioItem audioitem)
    {
        this.this$0 = audio471013;

        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio471013.access$5300(this$0);
        Audio471013.access$5500(this$0);

        this$0.infoTitle  = item.title;
        this$0.infoArtist  = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment  = "";
        this$0.infoDescription = item.description;
        Audio471013.access$5100(this$0);

        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
