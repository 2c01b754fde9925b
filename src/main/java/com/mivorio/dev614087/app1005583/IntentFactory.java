package com.mivorio.dev614087.app1005583;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The Uri handed to another app for a link the web screen does not show itself.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * Returns the link to send for one link family; linkType tags the family (tel, sms and market
     * links 5432, mailto and geo 5418, vnd.youtube 5383). The other apps take every family as
     * written, so the link comes back unchanged.
     */
    public static Uri adjustUri(Uri uri, int linkType) {
        return uri;
    }

    /**
     * For an intent: link (intent://...#Intent;...;end) the data it carries, else its
     * browser_fallback_url; any other link as it is.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            if (intent.getData() != null) {
                return intent.getData();
            }
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                return Uri.parse(fallback);
            }
        }
        return uri;
    }
}
