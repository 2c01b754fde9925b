/*
 * Resolves the app's launcher activities through the package manager and starts each one while the
 * stream server runs, rendering its decor view at full display size into a PNG and printing its
 * title and visible text. The server is started once for all activities and stopped in the finally
 * block. Each activity is torn down and the host run again before the next one is built.
 */
package com.mivorio.dev614087.app1005583;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way Android's launcher does (README "Start the app"): asks the package
 * manager for the launcher activities and starts each one with the stand-in stream server running,
 * then writes the screen to target/screens/NAME.png and its visible text to standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void startLauncherActivities() throws Exception {
        final StreamServer server = AppHost.startServer();
        try {
            final AppHost host = new AppHost();
            final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // The query is limited to the app's own package; an empty result writes no files and
            // prints nothing.
            final List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
            final File dir = new File("target/screens");
            dir.mkdirs();
            for (final ResolveInfo info : launchers) {
                final String name = info.activityInfo.name;
                final Intent launch = new Intent(main).setClassName(host.app.getPackageName(), name);
                // asSubclass throws ClassCastException if a resolved name is not an Activity.
                final ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup();
                host.run(15000);
                final Activity activity = controller.get();
                final String simpleName = name.substring(name.lastIndexOf('.') + 1);
                final View root = activity.getWindow().getDecorView();
                // With the class's qualifiers w411dp-h731dp and xhdpi's density of 2, this gives
                // 822 by 1462 pixels.
                final int width = activity.getResources().getDisplayMetrics().widthPixels;
                final int height = activity.getResources().getDisplayMetrics().heightPixels;
                // The decor view is measured and laid out to the exact display size before
                // drawing, so the bitmap holds the whole screen at that size.
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, width, height);
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, simpleName + ".png"))) {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== " + simpleName + " (" + activity.getTitle() + ")");
                printText(root);
                // The activity is torn down and the host run again before the next one is built,
                // so the next screenshot and text come from that screen alone.
                controller.pause().stop().destroy();
                host.run(5000);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Walks the views depth first in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, a WebView prints its last loaded URL, and any TextView with text prints it,
     * buttons included.
     */
    private static void printText(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
