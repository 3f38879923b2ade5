package com.mivorio.dev453956.app993481;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens links from a page in the app's own screens or in other apps. */
public final class IntentLauncher2 {
    private IntentLauncher2() {
    }

    /** Hands the URL to the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An app link names a screen of the app by its class's simple name and, in its path, the page it
     * shows (the NAVIGATION_PAGE extra): mivorio://Website750766/index.html. A link to a screen the
     * app lacks is handed to the system. False when nothing can open it.
     */
    public static boolean launchUri(Activity activity, Uri uri) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (intent.resolveActivity(packageManager) != null) {
            intent.putExtra("com.mivorio.dev453956.app993481.NAVIGATION_PAGE", uri.getPath());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(packageManager) == null) {
                return false;
            }
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent that opens an sms: or smsto: link in a messaging app. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
