/*
 * Takes a track-info lookup result for one AudioItem: it closes the progress dialog, cancels the
 * request, and fills the owner's new-track fields before opening dialog 2.
 */
package com.lanviro.passengertopmusicfree;

final class ItemResultCallback implements ResultCallback {

	private final AudioItem item;
	private final Audio472455 outer;
	
	ItemResultCallback(final Audio472455 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onResult(final TrackInfo trackInfo) {
		//Dialog 3 is the progress dialog.
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoRequest();
		this.outer.newTrackUrl = this.item.url;
		
		// A null result leaves artist, title and album empty, so the dialog opens blank, as
		// ItemLoadRunnable does; description is always cleared.
		if(trackInfo != null) {
			this.outer.newTrackArtist = trackInfo.artist;
			this.outer.newTrackTitle = trackInfo.title;
			this.outer.newTrackAlbum = trackInfo.album;
		}
		else {
			this.outer.newTrackArtist = "";
			this.outer.newTrackTitle = "";
			this.outer.newTrackAlbum = "";
		}
		
		this.outer.newTrackDescription = "";
		this.outer.newTrackType = this.item.type;
		// The fields are saved and the views refreshed before the dialog opens, so it shows the
		// new values.
		this.outer.saveNewTrackState();
		this.outer.showingTrackDialog = true;
		this.outer.refreshViews();
		//Dialog 2 asks for the new track's details.
		this.outer.showDialog(2);
	}

}
