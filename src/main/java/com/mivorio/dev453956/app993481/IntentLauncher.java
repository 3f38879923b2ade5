package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.content.Intent;

/** An activity start held back until launch(), e.g. until AdManager.launchWithAd lets it run. */
public class IntentLauncher {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void launch() {
        context.startActivity(intent);
    }
}
