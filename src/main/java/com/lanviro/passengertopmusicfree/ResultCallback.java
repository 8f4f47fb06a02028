package com.lanviro.passengertopmusicfree;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
interface ResultCallback {
    void onResult(TrackInfo info);
}
