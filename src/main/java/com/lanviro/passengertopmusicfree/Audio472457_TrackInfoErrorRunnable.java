/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorRunnable implements Runnable {
    final Audio472457 owner;

    Audio472457_TrackInfoErrorRunnable(Audio472457 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
