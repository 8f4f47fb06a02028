/*
 * Cancels the owner's pending track-info request and opens dialog 2 for a new track built only
 * from the item's URL and type, with artist, title, album and description blank.
 */
package com.lanviro.passengertopmusicfree;

final class ItemLoadRunnable implements Runnable {

	private final AudioItem item;
	private final Audio472455 outer;
	
	ItemLoadRunnable(final Audio472455 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoRequest();
		this.outer.refreshViews();
		this.outer.newTrackUrl = this.item.url;
		
		this.outer.newTrackArtist = "";
		this.outer.newTrackTitle = "";
		this.outer.newTrackAlbum = "";
		this.outer.newTrackDescription = "";
		this.outer.newTrackType = this.item.type;
		// The blank state is saved before dialog 2 is shown, and showingTrackDialog is set first
		// so the owner knows the dialog is up.
		this.outer.saveNewTrackState();
		this.outer.showingTrackDialog = true;
		this.outer.showDialog(2);
	}

}
