/*
 * Drives both audio screens (Radio and Podcast, by the parameters) through Robolectric as a user
 * would, with taps on list rows, buttons and menu items, then checks both the bound AudioService
 * and the screen's views. Each test starts with open(true), which builds a fresh AppHost and the
 * screen and runs the host so the screen binds and shows the service's state. Every tap helper
 * then runs the host for 5000 ms, so the service's answer has reached the views before the next
 * assertion. host.advance moves playback time. A StreamServer runs for each test, from setUp to
 * tearDown, for the screens' remote items.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback and the shuffle/repeat modes on both audio screens, started and tapped as a user does, bound to the
 * real AudioService; the media engine is Robolectric's MediaPlayer shadow.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Uri of the playlist item titled "Sample track" in the assertions below.
     */
    private static final String ASSET = "sample.wav";
    /**
     * Remote item on the test server, titled "Sample live stream";
     * playerErrorStopsAndShowsOnTheBar gives it a media description that fails.
     */
    private static final String LIVE = "http://localhost:8765/live";

    /**
     * The "{0}" name puts "Radio" or "Podcast" in each test's name; the constructor keeps only the
     * screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio", Audio565191.class}, {"Podcast", Audio565188.class}});
    }

    private final Class<? extends Activity> screen;
    private StreamServer server;
    private AppHost host;
    /**
     * Null until the first open; from then on it holds the current screen, which the next open
     * destroys.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaybackTest(final String name, final Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Launches the test's own screen with a plain ACTION_MAIN intent.
     */
    private void open(final boolean newProcess) {
        open(screen, new Intent(Intent.ACTION_MAIN), newProcess);
    }

    /** Starts a screen afresh; a new host is a new process: a new service, the same preferences. */
    private void open(final Class<? extends Activity> cls, final Intent launch, final boolean newProcess) {
        // Destroys the previous screen first and runs the host for 5000 ms, so whatever that
        // teardown started is done before the next screen starts.
        if (controller != null) {
            controller.pause().stop().destroy();
            host.run(5000);
        }
        // The first call must pass true, because host is null until then; with false the service
        // and its playlist carry over to the new screen.
        if (newProcess) {
            host = new AppHost();
        }
        // setup() takes the screen through create, start and resume; the 15000 ms run lets it bind
        // to the service and show its state.
        controller = Robolectric.buildActivity(cls, launch).setup();
        host.run(15000);
        activity = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private Playlist playlist() {
        return service().getPlaylist();
    }

    /** Taps the row of the screen's list that shows the track at uri. */
    private void tapRow(final String uri) {
        // A 4000-pixel-tall exact layout lets the target row get a view holder;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        final PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
        // Scans from index 0, so the uri must be in the adapter's list.
        int index = 0;
        while (!uri.equals(rows.getItem(index).uri)) {
            index++;
        }
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run(5000);
    }

    private void tap(final int id) {
        activity.findViewById(id).performClick();
        host.run(5000);
    }

    private void menu(final int id) {
        // Clicks an options-menu item through the activity shadow, not a view.
        shadowOf(activity).clickMenuItem(id);
        host.run(5000);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Asserts the Playing state before it returns the uri, so each assertEquals(x, playing()) also
     * checks that playback is running.
     */
    private String playing() {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        return service().getCurrentItem().uri;
    }

    @Test
    public void rowPlaysAndPauseBlinksTheTime() {
        open(true);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        tapRow(ASSET);
        assertEquals(ASSET, playing());
        assertEquals("Sample track", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:02", text(R.id.time_total));
        final SeekBar bar = activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        final int pausedAt = service().getPosition();
        // Records the current-time view's visibility at 0, 500 and 1000 ms of paused time; a set
        // of size 2 means it was both shown and hidden, which is the blink.
        final Set<Boolean> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            seen.add(shown(R.id.time_current));
            host.advance(500);
        }
        assertEquals("the time blinks while paused", 2, seen.size());
        assertEquals(pausedAt, service().getPosition());

        tap(R.id.play);
        assertEquals("the paused track resumes", ASSET, playing());
        assertTrue(service().getPosition() >= pausedAt);
        host.advance(500);
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));
    }

    @Test
    public void seekSkipAndStopFollowTheService() {
        open(true);
        tapRow(ASSET);
        final SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a user's drag to 1500 ms would; the
        // check below allows 250 ms either way.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run(5000);
        assertTrue("seeks to 1500 ms", Math.abs(service().getPosition() - 1500) < 250);
        assertEquals("0:01", text(R.id.time_current));

        // index + 1 requires ASSET to be other than the last item, since next must land on the
        // following item.
        final int index = playlist().indexOfUri(ASSET);
        tap(R.id.next);
        assertEquals(playlist().getItem(index + 1).uri, playing());
        assertEquals(playlist().getItem(index + 1).title, text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(ASSET, playing());
        assertEquals("Sample track", text(R.id.track_title));

        // Stop is a toolbar menu entry: it clears the title and puts both the time and the bar
        // back to zero.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertEquals("", text(R.id.track_title));
        tap(R.id.play);
        assertEquals("play starts the stopped track again", ASSET, playing());
        assertEquals("Sample track", text(R.id.track_title));
    }

    @Test
    public void playerErrorStopsAndShowsOnTheBar() {
        // The shadow player's description of a track lasting TRACK_MILLIS that raises
        // MEDIA_ERROR_UNKNOWN 500 ms into playback; it is tied to LIVE's data source after
        // open(true).
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        open(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), broken);
        tapRow(LIVE);
        assertEquals(LIVE, playing());
        host.advance(500);
        assertTrue(service().isStopped());
        // The title field shows the error string formatted with the failing track's title.
        assertEquals(activity.getString(R.string.error_unable_to_play, "Sample live stream"), text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void anotherScreensPlaybackIsLeftAloneUntilARowIsTapped() {
        // Starts ASSET from the other screen in a new process; open(false) then keeps that host,
        // so this screen binds to a service that already plays the other screen's playlist.
        open(screen == Audio565191.class ? Audio565188.class : Audio565191.class, new Intent(Intent.ACTION_MAIN), true);
        tapRow(ASSET);
        final Playlist theirs = playlist();
        open(false);
        // next does not touch the other screen's playlist: it stays the same object, ASSET keeps
        // playing, and this screen shows no track with its seek bar disabled.
        tap(R.id.next);
        host.advance(1000);
        assertSame(theirs, playlist());
        assertEquals(ASSET, playing());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !activity.findViewById(R.id.seekbar).isEnabled());

        // Tapping one of this screen's own rows swaps in a new playlist and takes over playback.
        tapRow(LIVE);
        assertNotSame(theirs, playlist());
        assertEquals(LIVE, playing());
        assertEquals("Sample live stream", text(R.id.track_title));
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingTheTrack() {
        open(true);
        tapRow(ASSET);
        host.advance(1000);
        // The saved intent of the foreground notification's contentIntent is the intent that would
        // reopen the screen; it is used here in the same process.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        open(screen, reopen, false);
        assertEquals(ASSET, playing());
        assertTrue("kept playing", service().getPosition() >= 1000);
        assertEquals("Sample track", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        tap(R.id.pause);
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once paused, the intent is read from the notification manager's first notification
        // instead of from the last foreground notification.
        reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        open(screen, reopen, false);
        assertEquals("a paused track stays paused", AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void modesByButtonAndMenuAreKeptAndDecideWhatFollows() {
        open(true);
        // The first tap on the repeat indicator selects ONE_TRACK and says so in a toast.
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tapRow(ASSET);
        // Advancing by one full track length reaches its end, so the mode decides what plays next.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("one track repeats", ASSET, playing());

        menu(R.id.repeat_mode_all);
        // With ALL_TRACKS, the end of the last item wraps around to item 0.
        final String last = playlist().getItem(playlist().size() - 1).uri;
        tapRow(last);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("all tracks repeat", playlist().getItem(0).uri, playing());
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);

        // A new process still shows both modes checked in the menu and keeps them in the playlist,
        // because the new host shares the preferences.
        open(true);
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        // After both modes are turned off and the process restarts, the end of the last item stops
        // playback.
        open(true);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        tapRow(last);
        host.advance(AppHost.TRACK_MILLIS);
        assertTrue("the last track ends playback", service().isStopped());
        assertFalse(shown(R.id.pause));
    }
}
