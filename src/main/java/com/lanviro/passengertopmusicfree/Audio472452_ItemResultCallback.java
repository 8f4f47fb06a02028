/*
 * Fills the screen's track info fields from an item and its tags once they arrive. It first drops
 * dialog 3 and the pending request, then saves the fields, marks the info ready, refreshes the
 * views and shows dialog 2.
 */
package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog once the track details are available.
 */
final class Audio472452_ItemResultCallback implements ResultCallback
{
    final Audio472452  screen;
    final AudioItem  item;

    Audio472452_ItemResultCallback(Audio472452 screen,
                                   AudioItem item)
    {
        this.screen = screen;

        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        screen.removeDialog(3);
        screen.cancelTrackInfoRequest();

        screen.infoTitle = item.title;

        // Without tags, artist, album and genre become empty strings rather than keeping the
        // values of an earlier track.
        if (trackinfo != null) {
            screen.infoArtist  = trackinfo.artist;
            screen.infoAlbum = trackinfo.album;
            screen.infoGenre = trackinfo.genre;
        } else {
            screen.infoArtist  =
                "";
            screen.infoAlbum =
                "";
            screen.infoGenre =
                    "";
        }

        screen.infoComment  = "";
        screen.infoDescription = item.description;
        screen.saveTrackInfoState();
        screen.trackInfoReady = true;
        screen.refreshViews();
        screen.showDialog(2);
    }
}
