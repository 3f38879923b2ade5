package com.mivorio.dev453956.app993481;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/** Sorts the links a page opens by their scheme. */
public final class UrlSchemeChecker {
    private UrlSchemeChecker() {
    }

    /** The app's own links: mivorio://Website750766/index.html (see IntentLauncher2.launchUri). */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Links the WebView loads itself. */
    public static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** How a message names the link: its scheme prefix, e.g. "mivorio:". */
    public static String getDisplayName(Uri uri) {
        return uri.getScheme() + ":";
    }

    /** A display name without its colon, in capitals: "http:" gives "HTTP". */
    public static String formatDisplayName(String displayName) {
        return displayName.replace(":", "").toUpperCase(Locale.ROOT);
    }

    /** The tel: link with its number decoded and its visual separators dropped: "tel:+15551234567". */
    public static String toPhoneUriString(Uri uri) {
        return "tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
    }
}
