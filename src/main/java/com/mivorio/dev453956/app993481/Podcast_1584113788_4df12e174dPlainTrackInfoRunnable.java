/*
 * Shows the track-info dialog (id 2) for an item from its own title and description alone, with no
 * lookup. It first removes dialog 3, drops the pending task and item, and blanks artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174dPlainTrackInfoRunnable implements Runnable {
    final Podcast_1584113788_4df12e174d outer;
    final AudioItem item;

    Podcast_1584113788_4df12e174dPlainTrackInfoRunnable(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.outer = podcast_1584113788_4df12e174d;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each track shown starts scrolled to the top, not where the last one was left.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
