/*
 * Dismisses dialog 3 and shows a long toast that track info could not be fetched, using the
 * Audio472459 instance as the Context.
 */
package com.lanviro.passengertopmusicfree;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorRunnable implements Runnable {
	final Audio472459 audio;
	
	Audio472459_TrackInfoErrorRunnable(Audio472459 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		
		Toast.makeText(
				this.audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
