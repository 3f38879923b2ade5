package com.mivorio.dev453956.app993481;

import android.widget.Toast;

/**
 * Runnable that reports that
 * track info could not be retrieved
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast_1584113486_db87d92871 podcast;

	TrackInfoErrorRunnable(Podcast_1584113486_db87d92871 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Closes dialog 3 and shows a long toast in place of the track info dialog.
	 */
	@Override public final void run() {			
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
