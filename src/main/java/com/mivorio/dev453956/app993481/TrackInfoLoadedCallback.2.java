package com.mivorio.dev453956.app993481;

/**
 * Callback that is called when
 * track information has been loaded
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast_1584113486_db87d92871 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast_1584113486_db87d92871 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.municipalizeTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prettifyTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
