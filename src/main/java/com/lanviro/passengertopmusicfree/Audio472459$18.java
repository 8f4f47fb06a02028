package com.lanviro.passengertopmusicfree;

final class Audio472459$18 implements Runnable {
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459$18(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Fallback that shows only the title and link. Unlike the result callback, access$5500 is
		// called here before the fields are filled.
		this.audio.removeDialog(3);
		
		Audio472459.access$5300(this.audio);
		
		Audio472459.access$5500(this.audio);
		
		this.audio.infoTitle = 
				this.item.title;
		
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoSummary = "";
		this.audio.infoDetails = "";
		this.audio.infoLink = 
				this.item.url;
		
		Audio472459.access$5100(this.audio);
		
		this.audio.trackInfoShown = true;

		this.audio.showDialog(2);
	}
}
