package com.lanviro.passengertopmusicfree;

/**
 * Receives the result of loading the track of an audio item.
 */
final class Audio472452$16 implements TrackLoader.LoadCallback
{
    final Audio472452  this$0;
    final AudioItem  item;

    Audio472452$16(Audio472452 audio472452,
                   AudioItem audioitem)
    {
        this.this$0 = audio472452;

        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        // Handling of the result stays in the outer activity, together with the item this callback
        // was made for.
        Audio472452.access$3300(this$0,
                                item,
                                trackresult);
    }

    @Override
    public final void onError(String s,
                              int i)
    {
        // Only codes -3 and -1 store the message in trackInfoError. Any other code is dropped with
        // no state change.
        switch (i) {
        case -3 : // fall through
        case -1 :
            this$0.trackInfoError = s;
            break;
        }
    }
}
