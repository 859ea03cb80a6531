/*
 * Turns the links the web screens pass on into the URIs other apps should receive: intent: URIs
 * give up their data URI, and everything else passes through unchanged.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Prepares the URIs the web screens hand to other apps. */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Returns the URI as it is: nothing in it is hidden or encoded, so there is nothing to decode.
     * The key the callers pass is not used.
     */
    public static Uri withProtection(Uri uri, int key) {
        return uri;
    }

    /**
     * The URI another app should open: for an {@code intent:} URI, the data URI the intent carries
     * (for example {@code intent://example.com/a#Intent;scheme=https;end} gives
     * {@code https://example.com/a}); any other URI is returned as it is.
     *
     * @throws URISyntaxException when an {@code intent:} URI cannot be parsed or carries no data
     */
    public static Uri toIntentUri(Uri uri) throws URISyntaxException {
        // getScheme returns the scheme as written, so only a lower-case intent: scheme is
        // unpacked; any other URI comes back as the same object.
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        // URI_INTENT_SCHEME has the parser read the #Intent;...;end fragment, which is where the
        // scheme that rebuilds the data URI comes from.
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "intent URI without data");
        }
        return data;
    }
}
