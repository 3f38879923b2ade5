/*
 * Fills the podcast's track-info fields once a lookup for one item completes, taking title and
 * description from the item and artist, album and year from the result, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev453956.app993481;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast37895 podcast;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast37895 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		// Prepared after the fields are set, whereas RefreshTrackInfoTask prepares the dialog
		// before setting them.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
    }
}
