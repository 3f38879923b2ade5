/*
 * Fills the podcast activity's track info fields with only the item's title and description and
 * shows the track info dialog.
 */
package com.mivorio.dev453956.app993481;

/**
 * Runnable that shows the track info dialog using only the item's title and description
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1584113486_db87d92871 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast_1584113486_db87d92871 activity, AudioItem item) {
		podcast = activity;
		this.item = item;
	}

	@Override public final void run() {
		// Dialog 3 is removed and the fields are reset before the new values are set, so nothing
		// from an earlier track remains.
		podcast.removeDialog(3);
		podcast.municipalizeTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prettifyTrackInfo();
		// The flag is set before showDialog so the dialog is marked as showing once it is created.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
