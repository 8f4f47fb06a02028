package com.lanviro.passengertopmusicfree;

/**
 * The tags read from one track by {@link TrackLoader}.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
