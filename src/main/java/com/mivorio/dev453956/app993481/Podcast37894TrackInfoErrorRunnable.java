/*
 * Handles a failed track-info lookup by closing dialog 3 and then showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast37894TrackInfoErrorRunnable implements Runnable {
    final Podcast37894 outer;

    Podcast37894TrackInfoErrorRunnable(Podcast37894 podcast37894) {
        outer = podcast37894;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.mivorio.dev453956.app993481.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
