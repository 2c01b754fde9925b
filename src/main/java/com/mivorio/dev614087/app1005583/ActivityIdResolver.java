package com.mivorio.dev614087.app1005583;

import android.content.Context;

/**
 * The app's name as the screens show it, e.g. in the "Listening to ..." share text when no track
 * gives one.
 */
public final class ActivityIdResolver {
    private ActivityIdResolver() {
    }

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from resId, as getAppNameResId gave it. 0 or -1 (not looked up yet) fall
     * back to the label the package manager holds.
     */
    public static String getAppName(Context context, int resId) {
        if (resId != 0 && resId != -1) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
