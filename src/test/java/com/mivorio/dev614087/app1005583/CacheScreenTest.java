package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through each audio screen: the track menu of the remote episode on the stand-in server
 * (Radio: from its resources; Podcast: from the expanded feed) downloads it into the cache, plays
 * it from there, cancels, rewinds and deletes; failures and the states after a restart.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreenTest {
    private static final String EPISODE = "http://localhost:8765/audio/episode1.wav";
    private static final String X = "com.mivorio.dev614087.app1005583.";
    private static final String ACTION = X + "AudioCache.broadcast.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"Radio", Audio565191.class, 1}, new Object[] {"Podcast", Audio565188.class, 0});
    }

    private final Class<? extends Activity> screenClass;
    private final int row;

    public CacheScreenTest(final String name, final Class<? extends Activity> screenClass, final int row) {
        this.screenClass = screenClass;
        this.row = row;
    }

    private StreamServer server;
    private final List<HttpServer> own = new ArrayList<>();
    private AppHost host;
    private ActivityController<? extends Activity> screen;
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The app's AsyncTasks (cache sync, file delete) do their work as soon as they are started,
        // before any service started at the same time answers, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = AppHost.startServer();
        open();
    }

    @After
    public void tearDown() {
        close();
        for (final HttpServer answers : own) {
            answers.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadAndPlayPutsTheFileInTheCacheAndPlaysIt() throws Exception {
        assertTrue(entries().contains(text(R.string.audio_context_menu_download)));
        pick(R.string.audio_context_menu_download_and_play);
        settle();

        final AudioCacheService cache = host.service(AudioCacheService.class);
        final File file = new File(cache.getFilePath(EPISODE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(host.app.getFilesDir().getPath()));
        assertTrue(cache.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(EPISODE).state);
        assertEquals(file.getPath(), heard("DOWNLOADED", EPISODE).getStringExtra(X + "extra.TO_PATH"));
        // The download notification leaves with the last download, and a request for a file the
        // cache holds raises none.
        assertEquals(-1, progressMax());
        assertTrue(cache.downloadFile(EPISODE));
        assertEquals(-1, progressMax());
        // The autoplay intent reached the player, which plays the cached file, not the stream.
        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        final List<String> entries = entries();
        assertTrue(entries.contains(text(R.string.audio_context_menu_delete_download)));
        assertFalse(entries.contains(text(R.string.audio_context_menu_download)));
    }

    @Test
    public void downloadedStateOutlivesARestart() throws Exception {
        pick(R.string.audio_context_menu_download);
        settle();
        assertNull(host.service(AudioService.class).getCurrentItem());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        close();
        open();
        assertTrue(host.service(AudioCacheService.class).isCached(EPISODE));
        assertTrue(entries().contains(text(R.string.audio_context_menu_delete_download)));
        row().performClick();
        host.run(10000);
        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // A cached file that is gone by the next start no longer counts as cached.
        assertTrue(new File(host.service(AudioCacheService.class).getFilePath(EPISODE)).delete());
        close();
        open();
        assertTrue(entries().contains(text(R.string.audio_context_menu_download)));
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenChoseTheCacheFileIsKept() throws Exception {
        close();
        // A screen not yet connected to the cache service asks for the download by intent.
        open(() -> {
            host.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(X + "extra.FROM_URI", EPISODE));
            settle();
        });
        assertTrue(host.service(AudioCacheService.class).isCached(EPISODE));
        assertTrue(entries().contains(text(R.string.audio_context_menu_delete_download)));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final byte[] body = Files.readAllBytes(new File("stubs/media/episode1.wav").toPath());
        // The row's track now comes from the test's server, which holds the body.
        final String url = serve(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(20, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        try {
            pointRowAt(url);
            pick(R.string.audio_context_menu_download);
            final AudioCacheService cache = host.service(AudioCacheService.class);
            // The running download shows its progress against the size the server announced.
            final long end = System.currentTimeMillis() + 10000;
            while (progressMax() != body.length && System.currentTimeMillis() < end) {
                host.run(50);
            }
            assertEquals(body.length, progressMax());
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(url).state);
            final List<String> running = entries();
            assertTrue(running.contains(text(R.string.audio_context_menu_cancel_download)));
            assertFalse(running.contains(text(R.string.audio_context_menu_download)));

            pick(R.string.audio_context_menu_cancel_download);
            host.run(50);
            release.countDown();
            settle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertNull(heard("DOWNLOADED", url));
            assertEquals(-1, progressMax());
            assertTrue(entries().contains(text(R.string.audio_context_menu_download)));
        } finally {
            release.countDown();
        }
    }

    @Test
    public void aFailingDownloadEndsInAnError() throws Exception {
        final String url = serve(exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        pointRowAt(url);
        pick(R.string.audio_context_menu_download);
        settle();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertTrue(heard("ERROR", url).getStringExtra(X + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(-1, progressMax());
        assertTrue(entries().contains(text(R.string.audio_context_menu_download)));
    }

    @Test
    public void rewindStartsThePlayingTrackAgain() throws Exception {
        pick(R.string.audio_context_menu_download_and_play);
        settle();
        final AudioService player = host.service(AudioService.class);
        host.advance(1000);
        final int position = player.getPosition();
        pick(R.string.audio_context_menu_rewind);
        settle();
        assertTrue(player.getPosition() < position);
        assertTrue(player.isPlaying());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        pick(R.string.audio_context_menu_download);
        settle();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.exists());

        pick(R.string.audio_context_menu_delete_download);
        settle();
        assertEquals(file.getPath(), heard("DELETED", EPISODE).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(EPISODE).state);
        assertTrue(entries().contains(text(R.string.audio_context_menu_download)));
    }

    /** Starts the app as in a new process, its services and the screen, and listens to the cache. */
    private void open() {
        open(() -> { });
    }

    /** As open(), with what the new process does before the screen starts. */
    private void open(final Runnable first) {
        host = new AppHost();
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(ACTION + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        first.run();
        screen = Robolectric.buildActivity(screenClass, new Intent(host.app, screenClass)).setup();
        settle();
    }

    /**
     * Ends the screen and, as Android does once their last client left, its bound services; the
     * cache service saves a pending change as it ends.
     */
    private void close() {
        screen.pause().stop().destroy();
        host.service(AudioCacheService.class).onDestroy();
        host.service(AudioService.class).onDestroy();
        settle();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** Runs the services the app started until all results, and what they start, are in. */
    private void settle() {
        for (int i = 0; i < 4; i++) {
            host.run(10000);
        }
    }

    private View row() {
        final RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row as a user does; Android shows the track menu as a dialog. */
    private AlertDialog menu() {
        assertTrue(row().performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries() {
        final AlertDialog menu = menu();
        final ListAdapter items = menu.getListView().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItem(i)));
        }
        menu.dismiss();
        return titles;
    }

    private void pick(final int title) {
        final AlertDialog menu = menu();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (text(title).equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no menu entry " + text(title));
    }

    /** The cache service's broadcast of that name about the track, or null. */
    private Intent heard(final String name, final String url) {
        for (final Intent intent : heard) {
            final String key = intent.getStringExtra(X + (name.equals("ERROR") ? "extra.FILE" : "extra.FROM_URI"));
            if (intent.getAction().equals(ACTION + name) && url.equals(key)) {
                return intent;
            }
        }
        return null;
    }

    private String text(final int id) {
        return host.app.getString(id);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int progressMax() {
        final Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
        return shown != null ? shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : -1;
    }

    /** Answers on a port of the test's own, for the URL returned. */
    private String serve(final HttpHandler handler) throws IOException {
        final HttpServer answers = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
        answers.createContext("/", handler);
        answers.start();
        own.add(answers);
        return "http://127.0.0.1:" + answers.getAddress().getPort() + "/track.wav";
    }

    /** The screen's playlist names the stand-in server; the row's track is pointed elsewhere. */
    @SuppressWarnings("unchecked")
    private void pointRowAt(final String url) throws Exception {
        final Field playlist = screenClass.getDeclaredField("playlist");
        final Field items = Playlist.class.getDeclaredField("items");
        playlist.setAccessible(true);
        items.setAccessible(true);
        ((List<AudioItem>) items.get(playlist.get(screen.get())))
                .set(row, new AudioItem(url, "Track", "", AudioItem.StreamType.REMOTE));
    }
}
