/*
 * Forwards a TrackLoader result for one AudioItem to the owning Audio472459. It also stores the
 * error message on it as lastErrorMessage for codes -3 and -1 only.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472459_ItemLoadCallback implements TrackLoader.LoadCallback {
	/**
	 * Both fields are final and set once, so each callback instance reports for exactly one item.
	 */
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_ItemLoadCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult track_result) {
		
		this.audio.onTrackLoaded(this.item, track_result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		
    	// Case -3 falls through into -1. Both store the message, and all other codes are
    	// ignored.
    	switch (errorCode) {
        
        case -3: {
            this.audio.lastErrorMessage = message;
        }
        
        case -1: {
            this.audio.lastErrorMessage = message;
        }
    	}
	}
}
