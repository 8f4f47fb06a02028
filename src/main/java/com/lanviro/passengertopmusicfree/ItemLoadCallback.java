/*
 * Forwards a TrackLoader result for one AudioItem to its Audio472455 owner, keeping the item bound
 * so onTrackLoaded knows which entry the result belongs to.
 */
package com.lanviro.passengertopmusicfree;

final class ItemLoadCallback implements TrackLoader.LoadCallback {

	private final AudioItem item;
	private final Audio472455 outer;
	
	ItemLoadCallback(Audio472455 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onLoaded(TrackResult trackResult) {
		this.outer.onTrackLoaded(this.item, trackResult);
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message in lastErrorMessage; every other code is dropped.
		switch(errorCode) {
		case -3: //Fall through
		case -1:
			this.outer.lastErrorMessage = errorMessage;
			break;
		}
	}

}
