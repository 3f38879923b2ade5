package com.mivorio.dev453956.app993481;

import android.app.Activity;

/**
 * Stand-in for the app's ad manager (an outside ad service, not rebuilt here): it shows no ad.
 * Only the static members the app calls are here; a call that hands on an action runs it at once.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Lifecycle hook called when a screen stops; there is no ad to pause. */
    public static void d(Activity activity) {
    }
}
