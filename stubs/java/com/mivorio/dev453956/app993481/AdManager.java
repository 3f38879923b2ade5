package com.mivorio.dev453956.app993481;

import android.app.Activity;
import android.widget.LinearLayout;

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

    /** Would fill the layout with a banner; the layout stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would fill the layout with an ad for the placement; the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    /** Would show an interstitial ad first; the launcher runs at once. */
    public static void launchWithAd(Activity activity, IntentLauncher launcher) {
        launcher.launch();
    }

    /** Would fetch fresh ads; there are none. */
    public static void refresh() {
    }
}
