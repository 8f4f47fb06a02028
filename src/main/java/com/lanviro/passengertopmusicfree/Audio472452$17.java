package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog once the track details are available.
 */
final class Audio472452$17 implements ResultCallback
{
    final Audio472452  this$0;
    final AudioItem  item;

    Audio472452$17(Audio472452 audio472452,
                   AudioItem audioitem)
    {
        this.this$0 = audio472452;

        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        this$0.removeDialog(3);
        Audio472452.access$5300(this$0);

        // Title and description always come from the item, never from trackinfo.
        this$0.infoTitle = item.title;

        if (trackinfo != null) {
            this$0.infoArtist  = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            // A null trackinfo leaves artist, album and genre empty rather than null.
            this$0.infoArtist  =
                "";
            this$0.infoAlbum =
                "";
            this$0.infoGenre =
                    "";
        }

        this$0.infoComment  = "";
        this$0.infoDescription = item.description;
        Audio472452.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audio472452.access$5500(this$0);
        this$0.showDialog(2);
    }
}
