package com.lanviro.passengertopmusicfree;

/**
 * Binds the item so the result can be matched to the track it was requested for.
 */
final class Audio472459$16 implements TrackLoader.LoadCallback {
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459$16(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult track_result) {
		
		Audio472459.access$3300(this.audio, this.item, track_result);
	}
	
	@Override
	public final void onError(String message, int page_number) {
		
    	// Case -3 falls through into -1. Both store the message, and all other page numbers are
    	// ignored.
    	switch (page_number) {
        
        case -3: {
            this.audio.lastErrorMessage = message;
        }
        
        case -1: {
            this.audio.lastErrorMessage = message;
        }
    	}
	}
}
