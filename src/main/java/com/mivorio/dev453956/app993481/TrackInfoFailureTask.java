/*
 * Removes dialog 3 from the podcast activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	
	final Podcast37895 podcast;
	
	TrackInfoFailureTask(Podcast37895 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		android.widget.Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
