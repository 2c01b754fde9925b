package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the toolbar style the theme names (R.attr.toolbar_theme).
 */
public final class ThemeAttrs {
    /**
     * The attributes obtainAttributes reads, in ascending id order as obtainStyledAttributes needs.
     */
    private static final int[] TOOLBAR_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary
    };

    private ThemeAttrs() {
    }

    /**
     * Returns the resource (e.g. the style) a theme attribute points at, or 0 when the theme does
     * not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the toolbar colours of the style: pass the result to getToolbarColor or
     * getInactiveToolbarColor, which recycle it.
     */
    public static TypedArray obtainAttributes(Context context, int style) {
        return context.obtainStyledAttributes(style, TOOLBAR_COLORS);
    }

    /**
     * The style's android:textColorPrimary, -1 when it has none.
     */
    public static int getToolbarColor(TypedArray attrs) {
        int color = attrs.getColor(0, -1);
        attrs.recycle();
        return color;
    }

    /**
     * The style's android:textColorSecondary, the colour of a control that is off; fallback when
     * the style has none.
     */
    public static int getInactiveToolbarColor(TypedArray attrs, int fallback) {
        int color = attrs.getColor(1, fallback);
        attrs.recycle();
        return color;
    }

    /**
     * The colour a theme attribute (e.g. R.attr.colorPrimary) gives, 0 when the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray attrs = context.obtainStyledAttributes(new int[] { attr });
        int color = attrs.getColor(0, 0);
        attrs.recycle();
        return color;
    }
}
