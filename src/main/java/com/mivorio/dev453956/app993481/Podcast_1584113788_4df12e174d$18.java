package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast_1584113788_4df12e174d$18 implements Runnable {
    final Podcast_1584113788_4df12e174d this$0;

    Podcast_1584113788_4df12e174d$18(Podcast_1584113788_4df12e174d podcast_1584113788_4df12e174d) {
        this.this$0 = podcast_1584113788_4df12e174d;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
