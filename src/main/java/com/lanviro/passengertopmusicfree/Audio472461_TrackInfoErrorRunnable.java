/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving all of
 * the activity's track info fields untouched.
 */
package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

final class Audio472461_TrackInfoErrorRunnable implements Runnable {
    final Audio472461 audioActivity;

    Audio472461_TrackInfoErrorRunnable(Audio472461 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        Toast.makeText(this.audioActivity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
