/*
 * Removes dialog 3 from the Audio472452 screen it holds and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio472452_TrackInfoErrorRunnable implements Runnable
{
    final Audio472452  screen;

    Audio472452_TrackInfoErrorRunnable(Audio472452 screen)
    {
        this.screen = screen;
    }

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        Toast.makeText(screen,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
