/*
 * Robolectric tests of the app's custom views and its Glide setup. The two playlist tests start a
 * StreamServer through AppHost and launch Audio565191 with a launcher intent. They run the host
 * once before checking the list and again after each interaction. The aspect-ratio test inflates
 * nothing: it builds an AspectRatioImageView from a hand-made attribute set inside a bare
 * Activity. The Glide test writes a JPEG to the cache directory, then polls the main looper until
 * its target reports a bitmap or an error.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The app's views in its layouts and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this stays null in tests that never start a server;
     * stopServer checks for that before stopping it.
     */
    private StreamServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playlistRecyclerLetsGoOfItsAdapterWhenTheScreenCloses() {
        server = AppHost.startServer();
        final AppHost host = new AppHost();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio565191.class.getName());
        // setup() takes the screen through create, start and resume, so the RecyclerView and its
        // adapter exist before the host runs.
        final ActivityController<Audio565191> screen = Robolectric.buildActivity(Audio565191.class, launch).setup();
        host.run(15000);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        final RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // RecyclerView.setAdapter registers a data observer, so hasObservers is true while
        // attached. Checking it is false after destroy shows the adapter was unregistered, not
        // just that the reference was dropped.
        assertTrue(adapter.hasObservers());
        screen.pause().stop().destroy();
        host.run(5000);
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void rowMarkerTakesItsTintFromTheRowState() {
        server = AppHost.startServer();
        final AppHost host = new AppHost();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio565191.class.getName());
        final Audio565191 screen = Robolectric.buildActivity(Audio565191.class, launch).setup().get();
        host.run(15000);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // PorterDuffColorFilter equality compares colour and mode, so assertEquals checks the tint
        // itself. SRC_IN paints every opaque pixel of the marker in that colour.
        final PorterDuffColorFilter grey = new PorterDuffColorFilter(0xFFBDBDBD, PorterDuff.Mode.SRC_IN);
        final PorterDuffColorFilter accent = new PorterDuffColorFilter(
                ContextCompat.getColor(app, R.color.accent), PorterDuff.Mode.SRC_IN);
        assertEquals(grey, marker(list, 1).getColorFilter());
        // A tap plays the row, which becomes the current track.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run(5000);
        // A fresh measure and layout make the list rebind its visible rows after the click; the
        // markers are read only afterwards, so they reflect the new current track.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(accent, marker(list, 1).getColorFilter());
        assertEquals(grey, marker(list, 0).getColorFilter());
    }

    /**
     * The row must be laid out: findViewHolderForAdapterPosition returns null for an unbound
     * position, and the chained call would then throw.
     */
    private static ImageView marker(final RecyclerView list, final int row) {
        final ImageView marker = (ImageView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_marker);
        assertTrue(marker instanceof TintableImageView);
        return marker;
    }

    @Test
    public void aspectRatioImageWithNoSuchRatioParentTakesItsHeightFromItsWidth() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ratioParent names the recycler id, which is not an ancestor of this image, so the view
        // must fall back to its own width. 400 px wide times widthRatio 0.5 gives the expected 200
        // px height.
        final AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth")
                .addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.setContentView(image);
        // A height spec of 0 is UNSPECIFIED with size 0, which leaves the height entirely to the
        // view's own rule.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void glideStartsWithTheModuleAndDecodesArgb8888() throws Exception {
        // An opaque JPEG: Glide's own default would decode it as RGB_565.
        final File jpeg = new File(app.getCacheDir(), "opaque.jpg");
        final Bitmap source = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The one-element array lets the anonymous target hand back its result. It holds the
        // Bitmap on success or an Exception on failure, so the later cast throws if loading
        // failed.
        final Object[] result = new Object[1];
        Glide.with(app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(final Bitmap bitmap, final GlideAnimation<? super Bitmap> animation) {
                result[0] = bitmap;
            }

            @Override
            public void onLoadFailed(final Exception e, final android.graphics.drawable.Drawable errorDrawable) {
                result[0] = e != null ? e : new Exception("load failed");
            }
        });
        // Glide decodes on its own threads and hands the bitmap over on the main looper.
        final long end = System.currentTimeMillis() + 10000;
        // The loop stops as soon as either callback fires, or after 10 s. Idling runs posted
        // main-thread work, and the short sleep gives Glide's worker threads time to finish.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
        // An RGB_565 result here would mean the app's module did not set the decode format.
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) result[0]).getConfig());
    }
}
