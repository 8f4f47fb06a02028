package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog without extra track details.
 */
final class Audio472452$18 implements Runnable
{
    final Audio472452  this$0;
    final AudioItem  item;

    Audio472452$18(Audio472452 audio472452,
                   AudioItem audioitem)
    {
        this.this$0 = audio472452;

        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio472452.access$5300(this$0);
        Audio472452.access$5500(this$0);

        this$0.infoTitle  = item.title;
        this$0.infoArtist  = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment  = "";
        this$0.infoDescription = item.description;
        Audio472452.access$5100(this$0);

        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
