/*
 * Drives FileDownloader only through startService intents and checks the local broadcasts it sends
 * back, in order. setUp starts the shared HTTP server and an AppHost, then registers one receiver
 * for all five broadcast actions, so every test reads its outcome from the heard list through
 * names(). request() and cancel() build the intents with the extras the service reads, download()
 * starts one and runs the host, and serve() adds a local server whose handler the test controls.
 * tearDown stops those extra servers and then the shared one.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader started by intent, as the cache service starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix shared by every action and extra name the service reads and sends, so each
     * key below is X plus a short suffix.
     */
    private static final String X = "com.mivorio.dev614087.app1005583.";
    /**
     * Prefix of every broadcast action; names() cuts it off, so X +
     * "FileDownloader.broadcast.PROGRESS" is recorded as "PROGRESS".
     */
    private static final String BROADCAST = X + "FileDownloader.broadcast.";
    /**
     * The tests expect the server from AppHost.startServer to answer here, serving
     * stubs/media/episode1.wav byte for byte and page.html as text/html.
     */
    private static final String SERVER = "http://localhost:8765/audio/";

    private StreamServer server;
    /**
     * Servers made by serve(); tearDown stops each with no delay, so their ports are freed after
     * each test.
     */
    private final List<HttpServer> own = new ArrayList<>();
    private AppHost host;
    /**
     * Every broadcast in arrival order; the tests assert on positions in it, so it is cleared
     * before each new phase.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new AppHost();
        final IntentFilter filter = new IntentFilter();
        // One filter covers all five outcomes, so the whole sequence of a download lands in heard.
        for (final String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Every category an intent carries must appear in the filter for a match, so broadcasts
        // with the default category are still heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (final HttpServer answers : own) {
            answers.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        final byte[] episode = Files.readAllBytes(new File("stubs/media/episode1.wav").toPath());
        // A folder as destination takes the file name from the URL.
        download(request(SERVER + "episode1.wav", host.app.getFilesDir().getPath()).putExtra(X + "extra.TIMESTAMP", 7L));
        // Two PROGRESS broadcasts arrive, at heard.get(1) and heard.get(2), and the last one must
        // report every byte.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), names());
        final File file = new File(host.app.getFilesDir(), "episode1.wav");
        assertArrayEquals(episode, Files.readAllBytes(file.toPath()));
        // In the final PROGRESS both the progress and the total equal the file's length.
        final Intent last = heard.get(2);
        assertEquals(episode.length, last.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(episode.length, last.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        final Intent done = heard.get(3);
        assertEquals(file.getPath(), done.getStringExtra(X + "extra.TO_PATH"));
        assertEquals(SERVER + "episode1.wav", done.getStringExtra(X + "extra.FROM_URI"));
        // The request's timestamp, 7, comes back unchanged on the DOWNLOADED broadcast.
        assertEquals(7L, done.getLongExtra(X + "extra.TIMESTAMP", 0));

        // Without overwrite an existing file is kept and reported as downloaded.
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        heard.clear();
        download(request(SERVER + "episode1.wav", file.getPath()).putExtra(X + "extra.OVERWRITE", false));
        // No DOWNLOADING comes first: the existing file ends the request before any transfer
        // starts.
        assertEquals(Collections.singletonList("DOWNLOADED"), names());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Holds the response body back until counted down, so the download stays open mid-transfer
        // while the cancels arrive.
        final CountDownLatch release = new CountDownLatch(1);
        final String url = serve(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The headers announce 1000 bytes, so the client starts reading and can report
            // progress before any body arrives.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                // Waits at most 20 s; the finally block also counts down, so a failed assertion
                // does not leave this thread waiting.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        try {
            final File file = new File(host.app.getFilesDir(), "held.wav");
            host.app.startService(request(url, file.getPath()).putExtra(X + "extra.TIMESTAMP", 1000L));
            // Polls for up to 10 s until the held download has reported progress and so is surely
            // running.
            final long end = System.currentTimeMillis() + 10000;
            while (!names().contains("PROGRESS") && System.currentTimeMillis() < end) {
                host.run(50);
            }
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS"), names());
            final File next = new File(host.app.getFilesDir(), "next.wav");
            // Queued behind the held download, to check that cancelling one download does not drop
            // the ones waiting.
            host.app.startService(request(SERVER + "episode1.wav", next.getPath()));
            // Another track's cancel, or one older than the download, leaves it running.
            host.app.startService(cancel(SERVER + "episode2.wav", 0));
            // Same URL, but its timestamp 999 is below the download's 1000; the later cancel with
            // 1001 is above it and does cancel.
            host.app.startService(cancel(url, 999));
            host.run(50);
            assertFalse(names().contains("CANCELLED"));

            host.app.startService(cancel(url, 1001));
            host.run(50);
            // Lets the handler write its body; by now the client may have gone, which the handler
            // ignores.
            release.countDown();
            host.run(10000);
            host.run(10000);
            // The third broadcast, after DOWNLOADING and PROGRESS, is the cancel of the held URL.
            assertEquals(url, heard.get(2).getStringExtra(X + "extra.FROM_URI"));
            assertEquals("CANCELLED", names().get(2));
            // A cancelled download leaves no partial file behind.
            assertFalse(file.exists());
            // The download queued behind the cancelled one still runs.
            assertEquals("DOWNLOADED", names().get(names().size() - 1));
            assertTrue(next.exists());

            // A cancel of whatever runs comes with no extras at all.
            heard.clear();
            // The plain CANCEL action, with no FROM_URI and no TIMESTAMP.
            host.app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
            host.run(10000);
            assertEquals(Collections.singletonList("CANCELLED"), names());
        } finally {
            // Releases the handler thread even when an assertion above has failed.
            release.countDown();
        }
    }

    @Test
    public void failuresEndInAnErrorAndNoFile() throws Exception {
        final File file = new File(host.app.getFilesDir(), "track.wav");
        // The stand-in server answers a page as text/html, which the request refuses.
        download(request(SERVER + "page.html", file.getPath()));
        // DOWNLOADING still comes first, since the refusal depends on the response's content type.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), names());
        assertTrue(heard.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        heard.clear();
        download(request(serve(exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }), file.getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), names());
        assertTrue(heard.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        // Neither failure leaves a file at the destination.
        assertFalse(file.exists());
        heard.clear();
        // A null destination is refused before any DOWNLOADING broadcast.
        download(request(SERVER + "episode1.wav", null));
        assertEquals(Collections.singletonList("ERROR"), names());
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                heard.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    /** Answers on a port of the test's own, for the URL returned. */
    private String serve(final HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress(); a backlog of 0
        // takes the system default.
        final HttpServer answers = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
        // Context "/" catches every path, so the /track.wav in the returned URL reaches the
        // handler.
        answers.createContext("/", handler);
        answers.start();
        own.add(answers);
        return "http://127.0.0.1:" + answers.getAddress().getPort() + "/track.wav";
    }

    private Intent request(final String url, final String toPath) {
        final Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(X + "extra.FROM_URI", url);
        intent.putExtra(X + "extra.TO_PATH", toPath);
        intent.putExtra(X + "extra.ACCEPT_HEADER", "audio/*");
        // Wrapped in an ArrayList because putStringArrayListExtra takes one.
        intent.putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private Intent cancel(final String url, final long timestamp) {
        // Explicit component and null data; the cancel names its target only through the URL and
        // timestamp extras.
        final Intent intent = new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        intent.putExtra(X + "extra.FROM_URI", url);
        return intent.putExtra(X + "extra.TIMESTAMP", timestamp);
    }

    private void download(final Intent request) {
        // The host is run twice after starting, as the cancel test also does after releasing its
        // download, before names() is read.
        host.app.startService(request);
        host.run(10000);
        host.run(10000);
    }

    private List<String> names() {
        final List<String> names = new ArrayList<>();
        for (final Intent intent : heard) {
            // Strips the shared prefix, e.g. X + "FileDownloader.broadcast.ERROR" becomes "ERROR".
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }
}
