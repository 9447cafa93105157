/*
 * Classifies URIs by scheme as app-internal or web, and builds readable names and dialable tel:
 * URIs from them.
 */
package com.mivorio.dev614087.app992844;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells kinds of URIs apart and names them for messages.
 */
public class UriUtils {

    /** The scheme of the app's own pages: mivorio://&lt;Screen&gt;/&lt;page&gt;. */
    static final String INTERNAL_SCHEME = "mivorio";

    public static boolean isInternalUri(Uri uri) {
        // Compares the scheme exactly, so an upper-case scheme does not match.
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        // Only lower-case http and https count as web URIs.
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    public static String getDisplayName(Uri uri) {
        // Percent escapes are decoded for display, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** Drops the web scheme and a leading "www." from a display name. */
    public static String formatDisplayName(String name) {
        return name.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
    }

    /** Keeps only the dialable characters of a tel: URI. */
    public static Uri normalizeTelUri(Uri uri) {
        // Separators such as spaces and dashes are removed, so "tel:12 34" becomes "tel:1234".
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
