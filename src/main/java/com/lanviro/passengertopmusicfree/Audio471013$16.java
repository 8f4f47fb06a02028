package com.lanviro.passengertopmusicfree;

/**
 * Receives the result of loading the track of an audio item.
 */
final class Audio471013$16 implements TrackLoader.LoadCallback
{
    final Audio471013  this$0;
    final AudioItem  item;

    Audio471013$16(Audio471013 audio471013,
                   AudioItem audioitem)
    {
        this.this$0 = audio471013;

        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        // Handling of the result stays in the outer activity, together with the item this callback
        // was made for.
        Audio471013.access$3300(this$0,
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
