/*
 * Connects one load request to its activity and item, forwarding a loaded result and keeping the
 * error message only for the codes listed.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472457_ItemLoadCallback implements TrackLoader.LoadCallback {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457_ItemLoadCallback(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        // The item bound at construction travels with the result.
        owner.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only error codes -3 and -1 store the message. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.errorMessage = message;
        }
    }
}
