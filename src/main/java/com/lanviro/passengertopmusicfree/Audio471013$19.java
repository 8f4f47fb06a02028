package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio471013$19 implements Runnable
{
    final Audio471013  this$0;

    Audio471013$19(Audio471013 audio471013)
    {
        this.this$0 = audio471013;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the failure shows only as a long toast. No info fields change.
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
