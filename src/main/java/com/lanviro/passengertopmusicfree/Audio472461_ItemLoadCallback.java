/*
 * Passes the outcome of loading one item's track to the activity: a successful result goes to
 * onTrackLoaded along with the item, and an error can only record its message.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472461_ItemLoadCallback implements TrackLoader.LoadCallback {
    final Audio472461 audioActivity;
    final AudioItem audioItem;

    Audio472461_ItemLoadCallback(Audio472461 activity, AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        this.audioActivity.onTrackLoaded(this.audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these failure codes keep their message
        if ((code == -3)
                || (code == -1)) {
            this.audioActivity.loadErrorMessage = message;
        }
    }
}
