/*
 * Runs one test per screen listed in screens(), each starting the activity from the launcher entry
 * the package declares for it. After setup and host.run, the screen's list is read row by row.
 * TrackInfoTest helpers then open the track info of a tagged asset and of the live stream, and the
 * test reads the fields shown.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Audio List and Audio Details open from their launcher entries with the playlist their
 * managers build, and give track info through their own AudioList* and AudioDetail* classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * {0} names each run by its title, e.g. "Audio List".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio List", Audio565181.class}, {"Audio Details", Audio565186.class}});
    }

    private final String title;
    private final Class<? extends Activity> screen;
    private StreamServer server;
    private AppHost host;

    public OtherScreensTest(final String title, final Class<? extends Activity> screen) {
        this.title = title;
        this.screen = screen;
    }

    @Before
    public void setUp() {
        server = AppHost.startServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void opensFromLauncherWithPlaylistAndTrackInfo() throws Exception {
        // Launcher query limited to this app's own package.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent launch = null;
        for (final ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Keeps the entry whose activity is this run's screen and copies the MAIN action and
            // LAUNCHER category into its launch intent.
            if (entry.activityInfo.name.equals(screen.getName())) {
                launch = new Intent(main).setClassName(host.app.getPackageName(), entry.activityInfo.name);
            }
        }
        // setup() takes the activity through create, start, resume and visible before the host
        // runs.
        final Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.run(15000);
        // The title the screen shows must match the run's label.
        assertEquals(title, activity.getTitle().toString());

        // The list (laid out by trackInfo): the feed's episodes, then the arrays' asset and live stream
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Tags the asset in a folder named after the screen class, e.g. Audio565181/sample.wav,
        // with artist, album, year and genre before its info is asked for.
        TrackInfoTest.tag(TrackInfoTest.assetSource(activity, screen.getSimpleName() + "/sample.wav"), "An Artist", "An Album", "1999", "Ambient");
        // Returns the first dialog shown for the row titled Sample track; awaitInfo below waits on
        // it for the info dialog.
        final Dialog progress = TrackInfoTest.trackInfo(activity, "Sample track");
        final List<String> rows = new ArrayList<>();
        // Only rows that are laid out are children of the RecyclerView, here all four.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("episode1", "episode2", "Sample track", "Sample live stream"), rows);

        Dialog info = TrackInfoTest.awaitInfo(progress);
        assertEquals("Sample track", TrackInfoTest.shown(info, R.id.title_text));
        assertEquals("An Artist", TrackInfoTest.shown(info, R.id.artist_text));
        assertEquals("An Album", TrackInfoTest.shown(info, R.id.album_text));
        // These screens show the genre in the third field
        assertEquals(activity.getString(R.string.genre), ((TextView) info.findViewById(R.id.year_heading)).getText().toString());
        assertEquals("Ambient", TrackInfoTest.shown(info, R.id.year_text));
        // A local file has no SHOUTcast status.
        assertNull(TrackInfoTest.shown(info, R.id.shoutcast_text));
        info.dismiss();

        info = TrackInfoTest.awaitInfo(TrackInfoTest.trackInfo(activity, "Sample live stream"));
        // The live stream has no tags: its title is a name ending in live.wav, and its status line
        // starts with the online text.
        assertTrue(TrackInfoTest.shown(info, R.id.title_text).endsWith("live.wav"));
        assertTrue(TrackInfoTest.shown(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertNull(TrackInfoTest.shown(info, R.id.artist_text));
    }
}
