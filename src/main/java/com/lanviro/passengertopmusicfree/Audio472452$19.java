package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio472452$19 implements Runnable
{
    final Audio472452  this$0;

    Audio472452$19(Audio472452 audio472452)
    {
        this.this$0 = audio472452;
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
