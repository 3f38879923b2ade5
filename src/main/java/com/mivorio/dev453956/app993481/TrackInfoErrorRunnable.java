package com.mivorio.dev453956.app993481;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Activity owner;

    TrackInfoErrorRunnable(Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
