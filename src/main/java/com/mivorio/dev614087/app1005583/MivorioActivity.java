package com.mivorio.dev614087.app1005583;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass gives its layout through setContentView(), and this class
 * sets up the toolbar from it, the up arrow when a parent screen is reachable, the toolbar colours
 * (onToolbarSwatchReady) and a delayed second ad request (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Time after creation at which onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Class names of the screens up navigation may go to, in order of preference. A name without
     * a dot, or starting with one, is a class of this package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout. Called from onCreate before the toolbar is looked up, so the
     * layout holds the toolbar (include @layout/toolbar) when isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets the toolbar's background colour and its text colour once the subclass's onCreate has
     * built its views. Either is -1 when the theme gives none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Runs once, a little after the screen is created; subclasses request their ads again here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Subclasses add views after super.onCreate (the music controls), so the toolbar colours are
     * handed out here, after the whole of onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int color = ThemeAttrs.getThemeColor(this, R.attr.colorPrimary);
            int textColor = -1;
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getToolbarColor(ThemeAttrs.obtainAttributes(this, toolbarTheme));
            }
            onToolbarSwatchReady(color == 0 ? -1 : color, textColor);
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Menu creation shared by the screens that inflate their own menu first. This app has no
     * default items, so showDefaults adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens the parent screen, reusing it when it is already in the task.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ReachabilityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar shows the activity title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Tells whether a screen has a parent to go up to: one of the classes named by its
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class ReachabilityHelper {
        /**
         * @param style the look the caller draws its up arrow in ("material"); every look has
         *              one, so the answer depends only on the parent list.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first parent named by the activity that the package manager knows, or null.
         */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                String className = name;
                if (name.startsWith(".")) {
                    className = packageName + name;
                } else if (name.indexOf('.') < 0) {
                    className = packageName + "." + name;
                }
                ComponentName component = new ComponentName(packageName, className);
                try {
                    packageManager.getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
