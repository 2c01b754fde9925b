package com.mivorio.dev614087.app1005583;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens hand it their ad container (R.id.contentAdLayout) to
 * fill with an ad. No ad service is part of this build, so the container stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Would show an ad in container; the stand-in leaves it empty.
     */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Would let the next load fetch a new ad rather than the one already shown; the stand-in
     * holds none.
     */
    public static void refresh() {
    }
}
