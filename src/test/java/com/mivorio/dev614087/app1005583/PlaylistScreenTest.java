package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Each audio screen opens showing its playlist, built from its arrays (Audio565191) or, for the
 * expandable Audio565188, loaded from the saved JSON when fresh, else expanded from the stand-in's feed
 * and saved; its refresh item expands again behind the spinner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PlaylistScreenTest {
    private static final String SAVED = "Audio565188_playlist.json";
    /** What the stand-in's feed expands to (stubs/media), then the arrays' other entries. */
    private static final String[] EXPANDED = {"episode1", "episode2", "Sample track", "Sample live stream"};

    private AppHost host;
    private StreamServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        host = new AppHost();
        // the managers' shared playlist is static and outlives a test
        Audio565188_PlaylistManager.setCurrentPlaylist(null);
        Audio565191_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void radioScreenShowsTheTracksOfItsArrays() {
        final Activity a = open(Audio565191.class);
        assertArrayEquals(new String[] {"Sample track", "Episode 1", "Sample live stream"}, rows(a));
        assertNull(refreshItem(a)); // nothing to expand
    }

    @Test
    public void podcastScreenExpandsTheFeedWhenTheSavedPlaylistIsStale() throws Exception {
        save(System.currentTimeMillis() - 25 * 3600000L, "Old episode");
        final Activity a = open(Audio565188.class);
        assertArrayEquals(EXPANDED, rows(a));
        assertEquals(PlaylistStatus.SAVED, Audio565188_PlaylistManager.readStatus(a));
        final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(a, SAVED);
        assertArrayEquals(EXPANDED, PlaylistManagerTest.titles(saved.createPlaylist(a)));
        assertFalse(refreshItem(a).isActionViewExpanded());
    }

    @Test
    public void podcastScreenShowsAFreshSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        save(System.currentTimeMillis() - 3600000L, "Saved episode", "Saved track");
        final Activity a = open(Audio565188.class);
        assertArrayEquals(new String[] {"Saved episode", "Saved track"}, rows(a));

        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(a).isActionViewExpanded()); // the spinner
        run();
        assertArrayEquals(EXPANDED, rows(a));
        assertFalse(refreshItem(a).isActionViewExpanded());
    }

    /** A playlist under the screen's key and id, saved by the loader at the given time. */
    private void save(final long timestamp, final String... titles) throws Exception {
        final Playlist p = PlaylistManagerTest.playlist("Audio565188/playlist_2", Audio565188.class.getName(), titles);
        new Playlist.PlaylistLoader(p).save(host.app, SAVED);
        final File file = new File(host.app.getFilesDir(), SAVED);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    private Activity open(final Class<? extends Activity> screen) {
        final Intent launch = new Intent(Intent.ACTION_MAIN).setClass(host.app, screen);
        final Activity a = Robolectric.buildActivity(screen, launch).setup().get();
        run();
        return a;
    }

    private void run() {
        host.run(15000);
        shadowOf(Looper.getMainLooper()).idle(); // the managers' last broadcasts
    }

    private static String[] rows(final Activity a) {
        final View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1462, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 822, 1462);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        final String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    private static MenuItem refreshItem(final Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }
}
