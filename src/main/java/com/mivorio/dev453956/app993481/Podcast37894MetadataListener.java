/*
 * Takes the outcome of a RemoteMetadataTask download for the AudioItem captured at construction.
 * Received metadata goes to the activity's showTrackInfo with that item, and some error codes
 * record the failing URL in lastBadHtml.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37894MetadataListener implements RemoteMetadataTask.DownloadListener {
    final AudioItem item;
    final Podcast37894 outer;

    Podcast37894MetadataListener(Podcast37894 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onMetadataError(String originalUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = originalUrl;
        }
    }
}
