/*
 * Routes the result of one item's remote metadata download to the podcast activity: metadata is
 * shown as track info, and error codes -3 and -1 record the failing URL in lastBadHtml.
 */
package com.mivorio.dev453956.app993481;

final class MetadataDownloadListener implements RemoteMetadataTask.DownloadListener {
	
	final Podcast37895 podcast;
	final AudioItem item;

	MetadataDownloadListener(Podcast37895 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onMetadataError(String originalUrl, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = originalUrl;
		}
	}
}
