/*
 * Fallback that fills the info from the item alone, using its title and description, sets the
 * other four fields to empty strings, then marks the info shown and opens dialog 2.
 */
package com.lanviro.passengertopmusicfree;

/**
 * Shows the track info dialog without extra track details.
 */
final class Audio471013_ItemLoadRunnable implements Runnable
{
    final Audio471013  screen;
    final AudioItem  item;

    Audio471013_ItemLoadRunnable(Audio471013 screen,
                                 AudioItem item)
    {
        this.screen = screen;

        this.item = item;
    }

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        screen.cancelTrackInfoRequest();
        // Called before the fields are assigned, while the result callback refreshes only after
        // them.
        screen.refreshViews();

        screen.infoTitle  = item.title;
        screen.infoArtist  = "";
        screen.infoAlbum = "";
        screen.infoGenre = "";
        screen.infoComment  = "";
        screen.infoDescription = item.description;
        screen.saveTrackInfoState();

        screen.trackInfoReady = true;
        screen.showDialog(2);
    }
}
