package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks under a key ("Folder/name") and an owner id, with the repeat and
 * shuffle modes that decide which track follows the current one. The playlist is defined by four
 * parallel string arrays (files, titles, descriptions, track types); an entry of type "podcast"
 * names an RSS feed that PlaylistExpander turns into one track per episode.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final String TYPE_PODCAST = "podcast";

    private static Random random = new Random();

    public final String key;
    public final String id;
    public String title;
    public String description;
    public String author;
    public String image;
    /**
     * The asset folder of ASSET tracks: the part of the key before '/'.
     */
    public final String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The play order in SHUFFLE mode, a permutation of the item indices. SEQUENTIAL mode plays
     * the items in their own order.
     */
    private int[] order;

    Playlist(String key, String id, List<AudioItem> items) {
        this.key = key;
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        if (key == null) {
            folder = null;
        } else {
            int slash = key.indexOf('/');
            folder = slash >= 0 ? key.substring(0, slash) : key;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * True when index is the current track, the one pause, stop and rewind act on.
     */
    public boolean isCurrentIndex(int index) {
        return hasIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An index outside the list clears the selection (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = hasIndex(index) ? index : -1;
    }

    /**
     * Moves to the track that follows the current one. At the end of the list a manual skip wraps
     * round, while an ended track stops playback (returns false) unless all tracks repeat. With
     * ONE_TRACK an ended track is played again, so the index stays.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one, wrapping round from the first to the last.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Draws a new shuffle order. The current track leads it, so every other track plays before it
     * comes round again.
     */
    public void shuffle() {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (currentIndex != -1) {
            for (int i = 0; i < count; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        if (index < 0 || !isShuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist (key and owner id), whatever its tracks and state.
     */
    public boolean sameAs(Playlist other) {
        return other != null && equal(key, other.key) && equal(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track, so
     * nothing needs carrying over from one to the other.
     */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!sameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts a new random sequence for the shuffle orders drawn from now on.
     */
    public static void resetState() {
        random = new Random();
    }

    /**
     * A playlist needs expanding when one of its entries is a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int index) {
        return new AudioItem(files[index], at(titles, index), at(descriptions, index), AudioItem.typeOf(at(types, index)));
    }

    /**
     * Builds a playlist in place from the resource arrays. A podcast entry stays one unexpanded
     * entry that points at its feed.
     */
    public static class Builder {
        public String key;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(key, id, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files. The file
     * carries the time it was saved, which open() puts in timestamp for the managers' age check.
     * Another thread may set state to CANCELLED at any time; the loader then stops where it can.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException; a file that is not a
         * saved playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            String text;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("stream"))));
                }
                Playlist loaded = new Playlist(json.optString("key", null), json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist that open() read, or null when none was read.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor to the named file, stamped with the time.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            long now = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("stream", item.stream.name());
                    tracks.put(track);
                }
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("image", playlist.image);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("timestamp", now);
                json.put("items", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            timestamp = now;
            moveTo(LoaderState.DONE);
        }
    }

    /**
     * Expands the resource arrays into a playlist: each podcast entry's feed is fetched and every
     * episode with an enclosure becomes a REMOTE track; other entries are copied as they are.
     * cancel() may be called from another thread; the expander checks it between entries.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLISECS = 15000;

        public String id;
        public String title;
        public String key;
        public String description;
        public String author;
        public String image;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (TYPE_PODCAST.equals(at(types, i))) {
                        readFeed(files[i]);
                    } else {
                        items.add(track(files, titles, descriptions, types, i));
                    }
                }
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Adds one REMOTE track per RSS item that has an enclosure, in feed order.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String itemTitle = null;
                    String itemDescription = null;
                    String enclosureUrl = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        // Only plain RSS elements count: itunes:title and the like are skipped.
                        if (event == XmlPullParser.START_TAG && parser.getPrefix() == null) {
                            String name = parser.getName();
                            if ("item".equals(name)) {
                                inItem = true;
                                itemTitle = null;
                                itemDescription = null;
                                enclosureUrl = null;
                            } else if (inItem && "title".equals(name)) {
                                itemTitle = parser.nextText();
                            } else if (inItem && "description".equals(name)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(name)) {
                                enclosureUrl = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            inItem = false;
                            if (enclosureUrl != null) {
                                items.add(new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.StreamType.REMOTE));
                            }
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when expanding was cancelled or failed.
         */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(key, id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            return playlist;
        }
    }
}
