package com.mivorio.dev453956.app993481;

final class Podcast37894$17 implements Runnable {
    final AudioItem item;
    final Podcast37894 this$0;

    Podcast37894$17(Podcast37894 podcast37894, AudioItem audioitem) {
        this$0 = podcast37894;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // Fields are set to empty strings, not null, so the bound views show blank text.
        this$0.trackInfoArtist    = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear  = "";
        this$0.trackInfoShoutcast    = "";
        this$0.trackInfoDescription = item.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
