package com.lanviro.passengertopmusicfree;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio472455 outer;
	
	TrackInfoErrorRunnable(final Audio472455 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		// Dialog 3 is the progress dialog. It is removed before the error toast appears.
		this.outer.removeDialog(3);
		android.widget.Toast.makeText(this.outer, com.lanviro.passengertopmusicfree.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
