package com.lanviro.passengertopmusicfree;

final class Audio472459_ItemLoadRunnable implements Runnable {
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_ItemLoadRunnable(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Fallback that shows only the title and link. Unlike the result callback, refreshViews is
		// called here before the fields are filled.
		this.audio.removeDialog(3);
		
		this.audio.cancelTrackInfoRequest();
		
		this.audio.refreshViews();
		
		this.audio.infoTitle = 
				this.item.title;
		
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoSummary = "";
		this.audio.infoDetails = "";
		this.audio.infoLink = 
				this.item.url;
		
		this.audio.saveTrackInfoState();
		
		this.audio.trackInfoShown = true;

		this.audio.showDialog(2);
	}
}
