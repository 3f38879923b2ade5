/*
 * Resets the podcast's track-info fields to the item's title and description, blanking artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev453956.app993481;

final class RefreshTrackInfoTask implements Runnable {
	final Podcast37895 podcast;
	final AudioItem item;
	
	RefreshTrackInfoTask(Podcast37895 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are filled.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
