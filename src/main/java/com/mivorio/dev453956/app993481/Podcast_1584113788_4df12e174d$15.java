package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174d$15 implements Downloader.DownloadCallback {
    final Podcast_1584113788_4df12e174d this$0;
    final AudioItem val$item;

    Podcast_1584113788_4df12e174d$15(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.this$0 = podcast_1584113788_4df12e174d;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Podcast_1584113788_4df12e174d.access$2700(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String error, int extra) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other errors are ignored here.
        if (extra == -3 || extra == -1) {
            this.this$0.lastBadHtml = error;
        }
    }
}
