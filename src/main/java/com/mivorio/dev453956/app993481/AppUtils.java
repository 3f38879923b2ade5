package com.mivorio.dev453956.app993481;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The app's facts, read from its own resources and manifest. The app's screens are listed in
 * R.array.activity_000_classes; a screen's id is its index there.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The app's icon resource (the manifest's android:icon), 0 when it has none. */
    public static int getAppIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The app's title, its label; the app has one icon (getAppIconResId) and the one title. */
    public static String getAppTitle(Context context, int appIconResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The id of the screen that shows the podcast: its index in activity_000_classes, -1 if absent. */
    public static int getPodcastId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * The name of the podcast screen with that id: its label in the manifest (the app's label when it
     * has none), else its class's simple name; "" for an id that names no screen.
     */
    public static String getPodcastName(Context context, int podcastId) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (podcastId < 0 || podcastId >= classes.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context, classes[podcastId]), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: the class name stands for it
        }
        return classes[podcastId].substring(classes[podcastId].lastIndexOf('.') + 1);
    }

    /** The calling screen's id in activity_000_classes (see getPodcastId), -1 if it is not listed. */
    public static int getConfigId(Context context) {
        return getPodcastId(context, context.getClass().getName());
    }
}
