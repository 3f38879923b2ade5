package com.mivorio.dev453956.app993481;

final class Podcast37894$15 implements RemoteMetadataTask.DownloadListener2 {
    final AudioItem item;
    final Podcast37894 this$0;

    Podcast37894$15(Podcast37894 activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        this$0.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onMetadataError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
