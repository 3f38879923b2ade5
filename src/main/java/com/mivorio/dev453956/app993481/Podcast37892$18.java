package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast37892$18 implements Runnable
{

    Podcast37892$18(Podcast37892 podcast37892)
    {
        outer = podcast37892;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Podcast37892 outer;
}
