package com.mivorio.dev453956.app993481;

import android.os.Environment;

/** Checks on the external storage that holds the downloaded episodes. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may start by themselves, without a tap: whenever there is storage to
     * put them in.
     */
    public static boolean isAutoDownloadAllowed() {
        return isStorageAvailable();
    }
}
