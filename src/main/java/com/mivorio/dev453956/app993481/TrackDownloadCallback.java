/*
 * Passes metadata results for one audio item to its owner: received metadata is shown, and on
 * codes -3 or -1 the response preview is kept in lastBadHtml.
 */
package com.mivorio.dev453956.app993481;

final class TrackDownloadCallback implements RemoteMetadataTask.DownloadListener {

    final Podcast37893 owner;
    final AudioItem item;

    TrackDownloadCallback(Podcast37893 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String bodyPreview, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = bodyPreview;
        }
    }
}
