package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info on both audio screens, from a row's context menu: progress dialog, then the info
 * dialog or the toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Each screen with the title of its file track (Radio's remote episode, Podcast's first feed episode). */
    private static final Object[][] SCREENS = {{Audio565191.class, "Episode 1"}, {Audio565188.class, "episode1"}};
    private static final String EPISODE = "http://localhost:8765/audio/episode1.wav";
    private static final String ASSET = "Sample track";
    private static final String ASSET_TEXT = "A short tone stored with the app";
    private static final String LIVE = "Sample live stream";
    private static final String LIVE_TEXT = "The live stream of the sample server";

    private StreamServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() {
        server = AppHost.startServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        if (server != null) {
            server.stop();
        }
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.run(5000);
            controller = null;
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(final Object screen) {
        close();
        controller = Robolectric.buildActivity((Class<? extends Activity>) screen, new Intent(Intent.ACTION_MAIN)).setup();
        host.run(15000);
        return controller.get();
    }

    @Test
    public void tagsOfAnAssetAndAFileTrack() throws Exception {
        for (final Object[] screen : SCREENS) {
            final Class<?> cls = (Class<?>) screen[0];
            final DataSource asset = assetSource(host.app, cls.getSimpleName() + "/sample.wav");
            tag(asset, "Asset Artist", "Asset Album", "2001", "Jazz");
            tag(DataSource.toDataSource(EPISODE), "File Artist", null, "2019", null);

            Dialog info = awaitInfo(trackInfo(open(cls), ASSET));
            assertEquals(ASSET, shown(info, R.id.title_text));
            assertEquals("Asset Artist", shown(info, R.id.artist_text));
            assertEquals("Asset Album", shown(info, R.id.album_text));
            assertEquals("2001", shown(info, R.id.year_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(ASSET_TEXT, shown(info, R.id.description_text));

            info = awaitInfo(trackInfo(open(cls), (String) screen[1]));
            assertEquals(screen[1], shown(info, R.id.title_text));
            assertEquals("File Artist", shown(info, R.id.artist_text));
            assertNull(shown(info, R.id.album_text));
            assertEquals("2019", shown(info, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        // Two listeners from one address, so the current and unique counts differ
        final InputStream[] listeners = {new URL("http://localhost:8765/live").openStream(),
                new URL("http://localhost:8765/live").openStream()};
        for (final InputStream listener : listeners) {
            listener.read();
        }
        for (final Object[] screen : SCREENS) {
            final Activity activity = open(screen[0]);
            final Dialog info = awaitInfo(trackInfo(activity, LIVE));
            // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE as the stand-in server counts them now
            final String[] page = fetch("http://localhost:8765/7.html").replaceAll("<[^>]*>", "").trim().split(",");
            final String nl = System.getProperty("line.separator");
            assertEquals(LIVE + nl + nl + page[6], shown(info, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + nl
                    + activity.getString(R.string.metadata_current_listeners, Integer.parseInt(page[0]), Integer.parseInt(page[4])) + nl
                    + activity.getString(R.string.metadata_peak_listeners, Integer.parseInt(page[2])) + nl
                    + activity.getString(R.string.metadata_max_listeners, Integer.parseInt(page[3])) + nl
                    + activity.getString(R.string.metadata_bitrate, Integer.parseInt(page[5])), shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals(LIVE_TEXT, shown(info, R.id.description_text));
        }
        for (final InputStream listener : listeners) {
            listener.close();
        }
    }

    /**
     * The sample stream's host answers its statistics request with a page that is not one: the
     * test's server stands in for it as the network's proxy. The screen shows the toast, and asks
     * no more for that stream: the next look-up shows its info without figures at once.
     */
    @Test
    public void failingStatisticsEndInTheToast() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        final HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stats.createContext("/", exchange -> {
            asked.incrementAndGet();
            final byte[] body = "<html><body>Not a SHOUTcast server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        stats.start();
        try {
            for (final Object[] screen : SCREENS) {
                final Activity activity = open(screen[0]);
                proxy(stats.getAddress());
                asked.set(0);
                ShadowToast.reset();
                final Dialog progress = trackInfo(activity, LIVE);
                assertSame(progress, awaitInfo(progress));
                assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

                final Dialog info = awaitInfo(trackInfo(activity, LIVE));
                assertEquals(LIVE, shown(info, R.id.title_text));
                assertNull(shown(info, R.id.shoutcast_text));
                assertEquals(LIVE_TEXT, shown(info, R.id.description_text));
                assertEquals(1, asked.get());
                ProxySelector.setDefault(proxies);
            }
        } finally {
            stats.stop(0);
        }
    }

    /**
     * openFd fails for an asset the app does not hold: the info dialog falls back to the track's
     * title and description (the code's own fallback, not the toast). Only the Podcast screen can
     * name such an asset, in a playlist saved by an earlier version; Radio builds its playlist
     * from the resources, whose asset is always there.
     */
    @Test
    public void missingAssetShowsTitleAndDescription() throws Exception {
        open(Audio565188.class);
        close();
        final java.io.File saved = new java.io.File(host.app.getFilesDir(), "Audio565188_playlist.json");
        final String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        java.nio.file.Files.write(saved.toPath(), json.replace("\"sample.wav\"", "\"gone.wav\"").getBytes("UTF-8"));

        final Dialog info = awaitInfo(trackInfo(open(Audio565188.class), ASSET));
        assertEquals(ASSET, shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals(ASSET_TEXT, shown(info, R.id.description_text));
    }

    /**
     * Android restores a showing progress dialog with the screen; when its look-up already ended
     * (no pending track saved), preparing it ends in the toast.
     */
    @Test
    public void progressDialogWithoutATrackEndsInTheToast() throws Exception {
        for (final Object[] screen : SCREENS) {
            final Activity activity = open(screen[0]);
            ShadowToast.reset();
            activity.showDialog(3);
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertSame(progress, awaitInfo(progress));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Rotation during the look-up and while the info shows. Robolectric's showDialog keeps its
     * dialogs out of the saved state, so the test shows the saved dialog on the new screen as
     * Android's restore does.
     */
    @Test
    public void dialogsSurviveRotation() throws Exception {
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        for (final Object[] screen : SCREENS) {
            final Class<?> cls = (Class<?>) screen[0];
            tag(assetSource(host.app, cls.getSimpleName() + "/sample.wav"), "Rotated Artist", null, null, null);
            trackInfo(open(cls), ASSET);
            controller.recreate();
            controller.get().showDialog(3);
            final Dialog progress = ShadowDialog.getLatestDialog();
            while (!held.isEmpty()) {
                held.remove(0).run();
            }
            assertEquals("Rotated Artist", shown(awaitInfo(progress), R.id.artist_text));

            controller.recreate();
            controller.get().showDialog(2);
            final Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(ASSET, shown(info, R.id.title_text));
            assertEquals("Rotated Artist", shown(info, R.id.artist_text));
            assertEquals(ASSET_TEXT, shown(info, R.id.description_text));
            host.run(15000);
        }
    }

    /** Sends every request through the proxy at address, as a device's network setting would. */
    private static void proxy(final InetSocketAddress address) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(final URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(final URI uri, final SocketAddress sa, final IOException e) {
            }
        });
    }

    private static String fetch(final String url) throws IOException {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * The retriever's data source for an asset: Robolectric names a descriptor by the descriptor
     * and offset, so the descriptor is named after the asset whose bytes it holds at that offset.
     */
    static DataSource assetSource(final Context context, final String path) throws IOException {
        final byte[] asset = read(context.getAssets().open(path));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            final ByteBuffer bytes = ByteBuffer.allocate(asset.length);
            try {
                // Not closed: closing would close the task's descriptor.
                final FileChannel channel = new FileInputStream(fd).getChannel();
                while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
                    continue;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return Arrays.equals(bytes.array(), asset) ? "asset:" + path : fd + "@" + offset;
        });
        return DataSource.toDataSource("asset:" + path);
    }

    /** Gives the source these tags; null leaves one out. */
    static void tag(final DataSource source, final String artist, final String album, final String year, final String genre) {
        final String[] values = {artist, album, year, genre};
        final int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
            }
        }
    }

    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Long-presses the row titled title and picks Track info; returns the progress dialog. */
    static Dialog trackInfo(final Activity activity, final String title) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                row.performLongClick();
                final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                for (int j = 0; j < menu.getCount(); j++) {
                    if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(j).toString())) {
                        menu.performItemClick(menu.getAdapter().getView(j, null, menu), j, menu.getItemIdAtPosition(j));
                        final Dialog progress = ShadowDialog.getLatestDialog();
                        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
                        return progress;
                    }
                }
            }
        }
        throw new AssertionError("no track info for " + title);
    }

    /** Waits (at most 10 s) for the look-up to close the progress dialog; returns the last dialog shown. */
    static Dialog awaitInfo(final Dialog progress) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.isShowing() && System.currentTimeMillis() < end && sleep());
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(10);
        return true;
    }

    /** The text of a field of the info dialog, null when the field is hidden. */
    static String shown(final Dialog info, final int id) {
        final TextView text = info.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
