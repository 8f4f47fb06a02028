/*
 * Hands the result of loading one item's track back to its screen: a success goes to onTrackLoaded
 * with that item, and an error may go to trackInfoError.
 */
package com.lanviro.passengertopmusicfree;

/**
 * Receives the result of loading the track of an audio item.
 */
final class Audio472452_ItemLoadCallback implements TrackLoader.LoadCallback
{
    final Audio472452  screen;
    final AudioItem  item;

    Audio472452_ItemLoadCallback(Audio472452 screen,
                                 AudioItem item)
    {
        this.screen = screen;

        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result)
    {
        screen.onTrackLoaded(item,
                             result);
    }

    @Override
    public final void onError(String message,
                              int code)
    {
        // Only codes -3 and -1 store the message; any other code is dropped and leaves
        // trackInfoError unchanged.
        switch (code) {
        case -3 : // fall through
        case -1 :
            screen.trackInfoError = message;
            break;
        }
    }
}
