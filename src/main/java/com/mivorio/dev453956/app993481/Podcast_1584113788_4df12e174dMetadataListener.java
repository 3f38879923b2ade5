/*
 * Receives the result of a live-stream metadata lookup for one item. Received metadata goes to the
 * outer's showTrackInfo together with that item, and some errors record the failing URL in the
 * outer's lastBadHtml.
 */
package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174dMetadataListener implements RemoteMetadataTask.DownloadListener {
    final Podcast_1584113788_4df12e174d outer;
    final AudioItem item;

    Podcast_1584113788_4df12e174dMetadataListener(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.outer = podcast_1584113788_4df12e174d;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
        // The item is passed along because TrackMetadata holds no link back to the item it
        // describes.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onMetadataError(String originalUrl, int errorCode) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = originalUrl;
        }
    }
}
