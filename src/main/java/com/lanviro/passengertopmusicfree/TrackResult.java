package com.lanviro.passengertopmusicfree;

/**
 * What {@link TrackLoader} hands back at the end of a load: the tags read, or null when none were.
 */
final class TrackResult {
    final TrackInfo trackInfo;

    TrackResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
