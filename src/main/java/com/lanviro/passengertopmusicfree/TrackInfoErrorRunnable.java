/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's context.
 */
package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio472455 outer;
	
	TrackInfoErrorRunnable(final Audio472455 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
