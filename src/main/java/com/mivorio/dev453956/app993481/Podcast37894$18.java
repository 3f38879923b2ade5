package com.mivorio.dev453956.app993481;

import android.widget.Toast;

final class Podcast37894$18 implements Runnable {
    final Podcast37894 this$0;

    Podcast37894$18(Podcast37894 podcast37894) {
        this$0 = podcast37894;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.mivorio.dev453956.app993481.R.string.unable_to_get_track_info, 1).show();
    }
}
