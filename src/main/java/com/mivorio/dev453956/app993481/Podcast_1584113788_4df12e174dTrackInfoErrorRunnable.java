/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. None of the
 * outer's track-info fields change.
 */
package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast_1584113788_4df12e174dTrackInfoErrorRunnable implements Runnable {
    final Podcast_1584113788_4df12e174d outer;

    Podcast_1584113788_4df12e174dTrackInfoErrorRunnable(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d) {
        this.outer = podcast_1584113788_4df12e174d;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
