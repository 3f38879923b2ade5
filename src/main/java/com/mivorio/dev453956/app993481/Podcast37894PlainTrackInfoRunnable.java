/*
 * Shows dialog 2 with only the captured item's title and description, and leaves artist, album,
 * year and shoutcast blank.
 */
package com.mivorio.dev453956.app993481;

final class Podcast37894PlainTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast37894 outer;

    Podcast37894PlainTrackInfoRunnable(Podcast37894 podcast37894, AudioItem audioitem) {
        outer = podcast37894;
        item = audioitem;
    }

    @Override
    public final void run() {
        // clearTrackInfoState and prepareTrackInfoDialog run before any field is assigned, so
        // whatever they reset cannot overwrite the values set below.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Fields are set to empty strings, not null, so the bound views show blank text.
        outer.trackInfoArtist    = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear  = "";
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when the dialog appears.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
