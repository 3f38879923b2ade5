/*
 * Fills the owning screen's track-info fields when a lookup finishes, then shows the track-info
 * dialog. The title and description always come from the item; the artist, album and year come
 * from the tags, or are blank when none were read.
 */
package com.mivorio.dev453956.app993481;

final class Podcast_1584113788_4df12e174dTrackInfoCallback implements TrackInfoCallback {
    final Podcast_1584113788_4df12e174d outer;
    final AudioItem item;

    Podcast_1584113788_4df12e174dTrackInfoCallback(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d, AudioItem audioItem) {
        this.outer = podcast_1584113788_4df12e174d;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        // The lookup has finished, so the screen drops its reference to the task.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // A new track's info starts scrolled to the top, not where the previous one was left.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
