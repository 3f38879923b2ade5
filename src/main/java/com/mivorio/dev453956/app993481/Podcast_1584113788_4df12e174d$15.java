package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174d$15 implements RemoteMetadataTask.DownloadListener2 {
    final Podcast_1584113788_4df12e174d this$0;
    final AudioItem val$item;

    Podcast_1584113788_4df12e174d$15(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.this$0 = podcast_1584113788_4df12e174d;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onMetadataError(String error, int extra) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other errors are ignored here.
        if (extra == -3 || extra == -1) {
            this.this$0.lastBadHtml = error;
        }
    }
}
