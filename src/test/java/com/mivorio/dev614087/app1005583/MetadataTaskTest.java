/*
 * Tests RemoteMetadataTask and FileMetadataTask away from any screen. parse() is fed statistics
 * pages directly, while look-ups run against a local HttpServer whose answers the test queues, one
 * per request. lookUp() turns either callback into one returned value. Both tasks report on the
 * main looper, so await() keeps idling it until the "none" sentinel is replaced or 20 s pass.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;

/** The track info tasks on their own: the statistics page and how a look-up fails. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    @Test
    public void parsesTheStatisticsPage() {
        // The body holds comma-separated fields: current listeners, online flag, peak, max,
        // unique, bitrate, then the title; here the flag 1 reads as online.
        final StreamMetadata page = RemoteMetadataTask.parse(
                "<html><head><title>x</title></head><body>7,1,12,32,5,128,Band, The - Song &amp; Dance</body></html>");
        assertEquals(7, page.currentListeners);
        assertTrue(page.online);
        assertEquals(12, page.peakListeners);
        assertEquals(32, page.maxListeners);
        assertEquals(5, page.uniqueListeners);
        assertEquals(128, page.bitrate);
        // Commas after the sixth field belong to the title, and &amp; is decoded to &.
        assertEquals("Band, The - Song & Dance", page.getName());

        // Text without HTML still parses, including spaces after commas and a trailing newline; a
        // 0 flag means offline, and a missing title gives an empty name.
        final StreamMetadata bare = RemoteMetadataTask.parse("0, 0, 1, 2, 3, 64\n");
        assertFalse(bare.online);
        assertEquals(64, bare.bitrate);
        assertEquals("", bare.getName());
    }

    @Test
    public void malformedPageIsNoMetadata() {
        // A page without numbers, one with only five fields, and one with a non-number among them
        // each give null rather than partial metadata.
        assertNull(RemoteMetadataTask.parse("<html><body>Not a SHOUTcast server</body></html>"));
        assertNull(RemoteMetadataTask.parse("<html><body>1,1,2,3,4</body></html>"));
        assertNull(RemoteMetadataTask.parse("<html><body>1,1,two,3,4,5,Title</body></html>"));
    }

    /**
     * The statistics page is asked of the stream's own server as a browser; an HTTP error, a page
     * in another format and an unreachable server each give their code (the screens remember
     * only the first two).
     */
    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // Each request takes the next queued answer; an empty answer is sent as a 404 with no
        // body, any other as a 200.
        final Deque<String> answers = new ArrayDeque<>();
        // Records the path and User-Agent of each request, to check what the task asks for.
        final StringBuilder asked = new StringBuilder();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.append(exchange.getRequestURI()).append(' ').append(exchange.getRequestHeaders().getFirst("User-Agent"));
            final String answer = answers.remove();
            final byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            answers.add("<html><body>2,1,3,32,1,96,Now</body></html>");
            final Object ok = lookUp(stream);
            // Although the stream path is /live, the task asks for /7.html on the same host and
            // port, with a Mozilla/5.0 User-Agent.
            assertEquals("/7.html Mozilla/5.0", asked.toString());
            assertEquals(96, ((StreamMetadata) ok).bitrate);

            answers.add("");
            // The empty answer's 404 gives the no-statistics code.
            assertEquals(RemoteMetadataTask.ERROR_NO_STATISTICS, lookUp(stream));
            answers.add("<html><body>Welcome</body></html>");
            assertEquals(RemoteMetadataTask.ERROR_FORMAT, lookUp(stream));
            // A string that is no URL gets the same code as an HTTP error, not the connection
            // code.
            assertEquals(RemoteMetadataTask.ERROR_NO_STATISTICS, lookUp("not a URL"));
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so the same URL fails to connect.
        assertEquals(RemoteMetadataTask.ERROR_CONNECTION, lookUp(stream));
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        // Makes Robolectric's retriever throw when this path is set as its data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"),
                new IllegalArgumentException("not audio"));
        // "none" marks that no answer has come yet, because null is itself the expected result
        // here.
        final Object[] result = {"none"};
        new FileMetadataTask(info -> result[0] = info).execute("/sdcard/Music/broken.mp3");
        await(result);
        assertNull(result[0]);
    }

    /** Runs a statistics look-up; the metadata, or the error code with the stream's URL checked. */
    private static Object lookUp(final String stream) throws InterruptedException {
        // Either callback replaces the sentinel: with the metadata on success, or with a boxed
        // Integer code on failure.
        final Object[] result = {"none"};
        new RemoteMetadataTask(new RemoteMetadataTask.Callback() {
            @Override
            public void onMetadata(final StreamMetadata metadata) {
                result[0] = metadata;
            }

            @Override
            public void onFailure(final String uri, final int code) {
                // A failure must report the URL it was given, not the URL of the statistics page.
                assertEquals(stream, uri);
                result[0] = code;
            }
        }).execute(stream);
        await(result);
        return result[0];
    }

    /** Waits at most 20 s (the task's time-out is 15 s) for the task to report on the main thread. */
    private static void await(final Object[] result) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        // Stops as soon as a callback has replaced the sentinel; on time-out the caller gets
        // "none", and its assertion fails.
        while ("none".equals(result[0]) && System.currentTimeMillis() < end) {
            // Idling delivers a result posted to the main thread, and the sleep gives the
            // background work time between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
