/*
 * Failure path for a track-info lookup: closes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast37892TrackInfoErrorRunnable implements Runnable
{

    Podcast37892TrackInfoErrorRunnable(Podcast37892 podcast37892)
    {
        outer = podcast37892;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast37892 outer;
}
