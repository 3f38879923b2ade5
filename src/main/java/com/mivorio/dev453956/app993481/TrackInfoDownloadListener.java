/*
 * Passes downloaded track metadata for an item to the podcast activity, and keeps the raw output
 * of some failures.
 */
package com.mivorio.dev453956.app993481;

/**
 * Listener that is called when
 * track information has been downloaded
 */
final class TrackInfoDownloadListener implements RemoteMetadataTask.DownloadListener {
	final Podcast_1584113486_db87d92871 podcast;
	final AudioItem item;

	TrackInfoDownloadListener(Podcast_1584113486_db87d92871 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onMetadataError(String output, int error) {
		// Only errors -1 and -3 keep the output in lastBadHtml; other errors are ignored.
		if (error == -3 || error == -1) {
			podcast.lastBadHtml = output;
		}
	}
}
