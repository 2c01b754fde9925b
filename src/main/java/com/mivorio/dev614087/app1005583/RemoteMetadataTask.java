package com.mivorio.dev614087.app1005583;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics page of a live stream's server. execute(streamUrl) with the stream's URL;
 * the page is http://host:port/7.html on the same server, in the SHOUTcast v1 format:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * as the body's text.
 */
public class RemoteMetadataTask extends MetadataTask<String, StreamMetadata> {
    /**
     * The server has no statistics page for this URL: an HTTP error status, or a URL that is not
     * one. Asking again gives the same answer.
     */
    static final int ERROR_NO_STATISTICS = -1;

    /**
     * The page could not be fetched: no connection, a time-out, a read error. It may work later.
     */
    static final int ERROR_CONNECTION = -2;

    /**
     * The page came, but not in the SHOUTcast v1 format.
     */
    static final int ERROR_FORMAT = -3;

    private static final int TIMEOUT_MILLISECS = 15000;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Called on the main thread with the figures, or with the stream URL and one of the ERROR_
     * codes.
     */
    public interface Callback {
        void onMetadata(StreamMetadata metadata);

        void onFailure(String streamUrl, int errorCode);
    }

    private final Callback callback;
    private String uri;
    private int errorCode;

    public RemoteMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statisticsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statisticsUrl.openConnection();
            // A SHOUTcast v1 server sends the page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATISTICS;
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            StreamMetadata metadata = parse(page.toString());
            if (metadata == null) {
                errorCode = ERROR_FORMAT;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATISTICS;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the page does not hold the six numbers. The title is everything after the
     * sixth comma, so it may contain commas itself.
     */
    static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // fromHtml drops any markup and decodes entities such as &amp; in the title.
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim()) != 0;
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.name = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        } else {
            callback.onFailure(uri, errorCode);
        }
    }
}
