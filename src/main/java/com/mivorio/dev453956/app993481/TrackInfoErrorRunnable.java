/*
 * Reports a failed track-info lookup on the owner activity by showing a long toast after removing
 * dialog 3.
 */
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
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
