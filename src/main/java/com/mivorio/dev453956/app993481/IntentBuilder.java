package com.mivorio.dev453956.app993481;

import android.net.Uri;

/**
 * Builds the URIs that the web screen hands to other apps. The int the web screen passes with each
 * (5432 dial, sms and store links, 5418 mail and map links, 5383 video links) tags the kind of link;
 * every kind is built the same way.
 */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    public static Uri buildUri(String uriString, int code) {
        return Uri.parse(uriString);
    }

    public static Uri rewriteUri(Uri uri, int code) {
        return normalizeUri(uri);
    }

    /** The scheme in lower case, as intent filters match it: "MAILTO:a@b.c" gives "mailto:a@b.c". */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
