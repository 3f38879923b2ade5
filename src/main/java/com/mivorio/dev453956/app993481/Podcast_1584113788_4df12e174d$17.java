package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174d$17 implements Runnable {
    final Podcast_1584113788_4df12e174d this$0;
    final AudioItem val$item;

    Podcast_1584113788_4df12e174d$17(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.this$0 = podcast_1584113788_4df12e174d;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
