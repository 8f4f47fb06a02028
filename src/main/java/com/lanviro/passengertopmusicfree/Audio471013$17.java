package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog once the track details are available.
 */
final class Audio471013$17 implements ResultCallback
{
    final Audio471013  this$0;
    final AudioItem  item;

    Audio471013$17(Audio471013 audio471013,
                   AudioItem audioitem)
    {
        this.this$0 = audio471013;

        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        this$0.removeDialog(3);
        Audio471013.access$5300(this$0);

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
        Audio471013.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audio471013.access$5500(this$0);
        this$0.showDialog(2);
    }
}
