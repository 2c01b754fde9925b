/*
 * Stand-in for the internet radio / podcast host that the sample tracks point at (the "remote", "live" and
 * "podcast" entries of the audio screens' arrays). A small HTTP server (plain JDK com.sun.net.httpserver)
 * bound to the loopback address that serves a media folder (default stubs/media under the working directory):
 *   GET /audio/<name>  a file of the folder: audio/wav (.wav), audio/mpeg (.mp3), anything else as text/html
 *                      (like a host that answers with a web page); 404 if missing
 *   GET /podcast.xml   an RSS 2.0 feed made from the folder's listing on each request: one <item> with an
 *                      <enclosure> per audio file, the live loop excepted
 *   GET /live          the live stream: live.wav (else the first audio file) sent in a loop at its own byte rate,
 *                      at most LIVE_SECONDS of audio per connection; each connected client counts as a listener
 *   GET /7.html        the SHOUTcast v1 statistics page of /live, computed from the server's state:
 *                      <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 * Port: system property "stream.server.port", else env STREAM_SERVER_PORT, else 8765 (0 picks a free port, see getPort()).
 * Listener limit: MAX_LISTENERS; further /live clients get 503.
 * Run it alone from the project folder (after the build):
 *   java -cp target/classes com.mivorio.dev614087.app1005583.StreamServer [mediaFolder]
 * It serves until the process is ended (Ctrl-C).
 */
package com.mivorio.dev614087.app1005583;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_MEDIA_FOLDER = "stubs/media";
    private static final String LIVE_FILE = "live.wav";
    private static final int LIVE_SECONDS = 60;
    private static final int MAX_LISTENERS = 32;

    private final int requestedPort;
    private final File mediaFolder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // State of /live, guarded by this
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    public StreamServer() {
        this(configuredPort());
    }

    public StreamServer(int port) {
        this(port, new File(DEFAULT_MEDIA_FOLDER));
    }

    public StreamServer(int port, File mediaFolder) {
        this.requestedPort = port;
        this.mediaFolder = mediaFolder;
    }

    /** The port setting: system property "stream.server.port", else env STREAM_SERVER_PORT, else 8765. */
    public static int configuredPort() {
        String value = System.getProperty("stream.server.port");
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv("STREAM_SERVER_PORT");
        }
        return value == null || value.trim().isEmpty() ? DEFAULT_PORT : Integer.parseInt(value.trim());
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, requestedPort), 0);
        server.createContext("/audio/", this::serveAudio);
        server.createContext("/podcast.xml", this::serveFeed);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatistics);
        // /live holds its thread for the whole connection, so each exchange gets its own (daemon) thread
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        running = true;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        running = false;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The bound port (the chosen one when started with port 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private void serveAudio(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            File file = new File(mediaFolder, name);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "Not found: " + name);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        try {
            if (!"/podcast.xml".equals(exchange.getRequestURI().getPath())) {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "Not found");
                return;
            }
            String base = "http://localhost:" + getPort();
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
            xml.append("<title>Sample Podcast</title>\n");
            xml.append("<link>").append(base).append("/podcast.xml</link>\n");
            xml.append("<description>Episodes from ").append(escape(mediaFolder.getName())).append("</description>\n");
            File live = liveFile();
            for (File file : audioFiles()) {
                if (file.equals(live)) {
                    continue; // the live loop is the radio, not an episode
                }
                String name = file.getName();
                String url = base + "/audio/" + urlEncode(name);
                MediaFormat format = MediaFormat.read(file);
                String description = String.format(Locale.US, "%s, %.1f s, %d kbps", name,
                        format.byteRate > 0 ? (double) format.dataLength / format.byteRate : 0.0, format.bitrate());
                xml.append("<item>\n");
                xml.append("<title>").append(escape(baseName(name))).append("</title>\n");
                xml.append("<description>").append(escape(description)).append("</description>\n");
                xml.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                        .append("\" type=\"").append(contentType(name)).append("\"/>\n");
                xml.append("<guid>").append(escape(url)).append("</guid>\n");
                xml.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n");
                xml.append("</item>\n");
            }
            xml.append("</channel>\n</rss>\n");
            send(exchange, HttpURLConnection.HTTP_OK, "application/rss+xml; charset=UTF-8", xml.toString());
        } finally {
            exchange.close();
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        try {
            File file = liveFile();
            if (!"/live".equals(exchange.getRequestURI().getPath()) || file == null) {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "Not found");
                return;
            }
            if (!addListener(exchange.getRemoteAddress().getAddress().getHostAddress())) {
                send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain; charset=UTF-8", "Listener limit reached");
                return;
            }
            try {
                stream(exchange, file, MediaFormat.read(file));
            } catch (IOException | InterruptedException e) {
                // the listener left or the server stopped
            } finally {
                removeListener();
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the audio of file in a loop at its byte rate, up to LIVE_SECONDS of audio (and about as long). */
    private void stream(HttpExchange exchange, File file, MediaFormat format) throws IOException, InterruptedException {
        byte[] audio = new byte[(int) format.dataLength];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(format.dataOffset);
            in.readFully(audio);
        }
        int byteRate = Math.max(1, format.byteRate);
        int blockAlign = Math.max(1, format.blockAlign);
        long limit = (long) byteRate * LIVE_SECONDS;
        long deadline = System.currentTimeMillis() + (LIVE_SECONDS + 5) * 1000L;
        int chunk = Math.max(blockAlign, byteRate / 10 / blockAlign * blockAlign);

        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0); // a stream has no length: chunked
        OutputStream out = exchange.getResponseBody();
        if (format.fmtChunk != null) {
            out.write(format.wavHeader(limit));
        }
        long started = System.currentTimeMillis();
        long sent = 0;
        int position = 0;
        while (sent < limit && running && audio.length > 0 && System.currentTimeMillis() < deadline) {
            int count = (int) Math.min(chunk, limit - sent);
            for (int left = count; left > 0; ) {
                int n = Math.min(left, audio.length - position);
                out.write(audio, position, n);
                position = (position + n) % audio.length;
                left -= n;
            }
            out.flush();
            sent += count;
            // keep about half a second of audio ahead of real time
            long ahead = sent * 1000 / byteRate - (System.currentTimeMillis() - started);
            if (ahead > 500) {
                Thread.sleep(ahead - 500);
            }
        }
    }

    private void serveStatistics(HttpExchange exchange) throws IOException {
        try {
            if (!"/7.html".equals(exchange.getRequestURI().getPath())) {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "Not found");
                return;
            }
            File file = liveFile();
            int bitrate = file != null ? MediaFormat.read(file).bitrate() : 0;
            String title = file != null ? file.getName() : "";
            String stats;
            synchronized (this) {
                stats = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                        + listenerAddresses.size() + "," + bitrate + "," + title;
            }
            send(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>" + stats + "</body></html>");
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean addListener(String address) {
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenerAddresses.add(address);
        return true;
    }

    private synchronized void removeListener() {
        currentListeners--;
    }

    /** The file /live plays: live.wav, else the first audio file of the folder, else null. */
    private File liveFile() {
        File live = new File(mediaFolder, LIVE_FILE);
        if (live.isFile()) {
            return live;
        }
        List<File> files = audioFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    private List<File> audioFiles() {
        List<File> result = new ArrayList<File>();
        File[] files = mediaFolder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && contentType(file.getName()).startsWith("audio/")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "text/html";
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String urlEncode(String name) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** What the server needs to know of a media file: where its audio is and its rate. */
    private static final class MediaFormat {
        byte[] fmtChunk; // WAV only: the whole "fmt " chunk, reused in the live stream's header
        int byteRate;
        int blockAlign = 1;
        long dataOffset;
        long dataLength;

        int bitrate() {
            return byteRate * 8 / 1000;
        }

        static MediaFormat read(File file) throws IOException {
            MediaFormat format = new MediaFormat();
            format.dataLength = file.length();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] id = new byte[4];
                if (in.length() >= 12) {
                    in.readFully(id);
                    in.skipBytes(4);
                    byte[] wave = new byte[4];
                    in.readFully(wave);
                    if ("RIFF".equals(new String(id, "US-ASCII")) && "WAVE".equals(new String(wave, "US-ASCII"))) {
                        format.readWavChunks(in);
                        return format;
                    }
                }
            }
            return format;
        }

        private void readWavChunks(RandomAccessFile in) throws IOException {
            byte[] id = new byte[4];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                long start = in.getFilePointer();
                if ("fmt ".equals(chunk)) {
                    fmtChunk = new byte[(int) (8 + size)];
                    System.arraycopy(id, 0, fmtChunk, 0, 4);
                    fmtChunk[4] = (byte) size;
                    fmtChunk[5] = (byte) (size >> 8);
                    fmtChunk[6] = (byte) (size >> 16);
                    fmtChunk[7] = (byte) (size >> 24);
                    in.readFully(fmtChunk, 8, (int) size);
                    byteRate = littleEndian(fmtChunk, 8 + 8, 4);
                    blockAlign = Math.max(1, littleEndian(fmtChunk, 8 + 12, 2));
                } else if ("data".equals(chunk)) {
                    dataOffset = start;
                    dataLength = Math.min(size, in.length() - start);
                    dataLength -= dataLength % blockAlign;
                }
                in.seek(start + size + (size & 1));
            }
        }

        /** A WAV header whose data chunk announces dataSize bytes. */
        byte[] wavHeader(long dataSize) {
            byte[] header = new byte[12 + fmtChunk.length + 8];
            long riffSize = 4 + fmtChunk.length + 8 + dataSize;
            System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
            putLittleEndian(header, 4, riffSize);
            System.arraycopy("WAVE".getBytes(), 0, header, 8, 4);
            System.arraycopy(fmtChunk, 0, header, 12, fmtChunk.length);
            int data = 12 + fmtChunk.length;
            System.arraycopy("data".getBytes(), 0, header, data, 4);
            putLittleEndian(header, data + 4, dataSize);
            return header;
        }

        private static int littleEndian(byte[] bytes, int offset, int length) {
            int value = 0;
            for (int i = length - 1; i >= 0; i--) {
                value = value << 8 | (bytes[offset + i] & 0xff);
            }
            return value;
        }

        private static void putLittleEndian(byte[] bytes, int offset, long value) {
            for (int i = 0; i < 4; i++) {
                bytes[offset + i] = (byte) (value >> (8 * i));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final StreamServer server = new StreamServer(configuredPort(),
                new File(args.length > 0 ? args[0] : DEFAULT_MEDIA_FOLDER));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StreamServer on http://localhost:" + server.getPort() + "/ serving "
                + server.mediaFolder.getAbsolutePath());
        Thread.currentThread().join(); // serve until the process ends
    }
}
