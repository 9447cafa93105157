/*
 * Gets URIs ready for other apps: it percent-encodes the characters a URI may not contain and
 * normalizes the scheme.
 */
package com.mivorio.dev614087.app992844;

import android.net.Uri;

/**
 * Makes URIs ready to be handed to other apps in an intent.
 */
public class UriIntents {

    /** Characters left as they are; all others are percent-encoded. */
    private static final String ALLOWED = ":/?#[]@!$&'()*+,;=%-._~";

    /**
     * Percent-encodes the characters of the URI that may not stand in one (spaces, for example).
     * The kind names the intent the URI is meant for; the encoding is the same for each.
     */
    public static Uri encode(Uri uri, int kind) {
        // Because '%' is allowed, escapes that are already there stay as they are and are not
        // encoded twice, while a space becomes "%20".
        return Uri.parse(Uri.encode(uri.toString(), ALLOWED));
    }

    /**
     * Lower-cases the scheme, for example "HTTP:" becomes "http:", since the scheme comparisons on
     * Android are case-sensitive.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
