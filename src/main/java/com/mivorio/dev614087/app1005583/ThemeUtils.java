package com.mivorio.dev614087.app1005583;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource the activity runs with: its own android:theme, else the application's.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
