/*
 * Fills the track-info fields of an Audio472459 from one AudioItem and a TrackInfo lookup, using
 * empty strings when the result is null, then saves that state and shows dialog 2.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472459_ItemResultCallback implements ResultCallback {
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_ItemResultCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo track_info) {
		
		this.audio.removeDialog(3);
		
		this.audio.cancelTrackInfoRequest();
		
		this.audio.infoTitle = 
				this.item.title;
		
		// ensure there was a valid result
		if (track_info != null) {
			
			this.audio.infoArtist = track_info.artist;
			this.audio.infoAlbum = track_info.album;
			// The genre is what fills the summary field.
			this.audio.infoSummary = track_info.genre;
		}
		
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoSummary = "";
		}
		
		// Details are cleared whether or not a result arrived.
		this.audio.infoDetails = "";
		this.audio.infoLink = 
				this.item.url;
		
		this.audio.saveTrackInfoState();
		
		this.audio.trackInfoShown = true;

		// Views are refreshed only after every field is set, so they show the new values.
		this.audio.refreshViews();
		
		this.audio.showDialog(2);
	}
}
