package com.mivorio.dev614087.app1005583;

import android.net.Uri;

/**
 * Tests and display forms of the links the web screen routes.
 */
public final class UriUtils {
    /**
     * Longest text shortenForDisplay leaves, ellipsis included.
     */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /**
     * A link to a screen of this app (scheme mivorio), opened with UrlOpener.openUri.
     */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The link with its %-escapes decoded, as a reader would write it.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Cuts text longer than MAX_DISPLAY_LENGTH to that length, ending in an ellipsis.
     */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The tel: link in the form the dialer takes: tel://555 1234 becomes tel:5551234.
     */
    public static Uri normalizePhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number.replaceAll("\\s", ""), null);
    }

    /**
     * Links the WebView shows itself rather than handing them to another app.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }
}
