/*
 * Drives AudioService as the screens do and checks what it broadcasts. send builds a start intent
 * carrying an action and a TRACK_INDEX extra, and AppHost delivers it; advance moves the main
 * looper's clock, and because the shadow player gives every source TRACK_MILLIS, each advance of
 * that length ends the current track. A local receiver turns every broadcast into a short string
 * in events, and started() reduces those strings to the titles begun plus the current state. The
 * Radio playlist holds three tracks: index 0 Sample track, 1 Episode 1, 2 Sample live stream.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules AudioService plays by: what follows an ended or skipped track under the repeat and
 * shuffle modes, and the broadcasts the screens follow, player errors included. It plays the Radio
 * screen's playlist (asset, remote file, live stream), driven by start intents as the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev614087.app1005583.";
    private static final String EPISODE = "http://localhost:8765/audio/episode1.wav";
    private static final String LIVE = "http://localhost:8765/live";

    private AppHost host;
    private AudioService service;
    private Playlist playlist;
    /** The broadcasts, as "STATE Playing", "TEXT title", "POSITION ms", "ERROR message", "TRACK". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A new AppHost resets the shared statics and binds the service; the test holds that bound
        // instance.
        host = new AppHost();
        service = host.service(AudioService.class);
        final Playlist.Builder builder = new Playlist.Builder(host.app).fromResources(host.app,
                R.array.Audio565191_track_files, R.array.Audio565191_track_titles,
                R.array.Audio565191_track_descriptions, R.array.Audio565191_track_types);
        builder.key = "Audio565191/playlist_3";
        builder.id = Audio565191.class.getName();
        playlist = builder.build();
        // The service plays this very Playlist object, so changes made to playlist later in a test
        // reach it.
        service.setPlaylist(playlist);
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                switch (name) {
                    case "STATE_CHANGED":
                        events.add("STATE " + intent.getStringExtra(PREFIX + "extra.STATE"));
                        break;
                    case "POSITION_CHANGED":
                        // To the half second: frames of views the runner keeps may move the clock on a little.
                        final int ms = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
                        // An example of the rounding: 1003 ms gives 1003/500 = 2.006, which rounds
                        // to 2 and is recorded as 1000.
                        events.add("POSITION " + Math.round(ms / 500f) * 500);
                        break;
                    case "NOW_PLAYING_TEXT_CHANGED":
                        events.add("TEXT " + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                        break;
                    case "ERROR":
                        events.add("ERROR " + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                        break;
                    default:
                        // The filter admits only five actions, so this branch is reached by
                        // TRACK_CHANGED alone.
                        events.add("TRACK");
                }
            }
        }, filter);
    }

    private void send(final String action, final int index) {
        // The tests pass -1 with actions that name no track.
        final Intent intent = new Intent(PREFIX + "audio.action." + action, null, host.app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        // Delivers the start and idles the looper, so the resulting broadcasts are already in
        // events when send returns.
        host.run(5000);
    }

    /** The titles of the tracks started since the last call, and then the state. */
    private String started() {
        final StringBuilder titles = new StringBuilder();
        for (final String event : events) {
            if (event.startsWith("TEXT ")) {
                titles.append(event.substring(5)).append(", ");
            }
        }
        events.clear();
        // For example "Episode 1, Sample live stream, Playing".
        return titles + service.getPlaybackState().name();
    }

    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        // Episode 1 ends after TRACK_MILLIS and index 2 follows it.
        send("PLAY", 1);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Episode 1, Sample live stream, Playing", started());
        // Index 2 is the last track, so with repeat off nothing new starts.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("repeat off: the last track ends playback", "Stopped", started());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        host.advance(AppHost.TRACK_MILLIS);
        // Under ONE_TRACK the live stream ends and starts itself again.
        assertEquals("Sample live stream, Sample live stream, Playing", started());
        // From index 2, NEXT goes round to index 0.
        send("NEXT", -1);
        assertEquals("a skip leaves the repeated track", "Sample track, Playing", started());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, PREVIOUS from index 0 goes round to index 2, and when that ends, index
        // 0 follows.
        send("PREVIOUS", -1);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Sample live stream, Sample track, Playing", started());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        // Set on the shared playlist, not through the service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 1);
        // Two track ends after the first start give three titles in all.
        host.advance(AppHost.TRACK_MILLIS);
        host.advance(AppHost.TRACK_MILLIS);
        final List<String> order = new ArrayList<>(Arrays.asList(started().split(", ")));
        assertEquals("Playing", order.remove(order.size() - 1));
        assertEquals("Episode 1", order.get(0));
        assertTrue("every track once: " + order, order.size() == 3 && new HashSet<>(order).size() == 3);
        // The third track ends with repeat off, so nothing follows it.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Stopped", started());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // indexOfUri gives 1, Episode 1's index.
        send("PLAY", playlist.indexOfUri(EPISODE));
        // Three track lengths: the shuffled order plays again and Episode 1 begins once more.
        host.advance(AppHost.TRACK_MILLIS * 3);
        assertEquals("the same order comes round again", String.join(", ", order) + ", Episode 1, Playing",
                started());
    }

    @Test
    public void broadcastsFollowPlayPauseSeekAndStop() {
        send("PLAY", 0);
        // Order on a start: the track change, its title, Preparing, Playing, then the position 0.
        assertEquals(Arrays.asList("TRACK", "TEXT Sample track", "STATE Preparing", "STATE Playing", "POSITION 0"),
                events);
        events.clear();
        host.advance(1000);
        assertEquals(Arrays.asList("POSITION 1000"), events);
        // Pausing reports the position (1000) before Paused; the advance while paused adds
        // nothing.
        send("PAUSE", -1);
        host.advance(1000);
        // Resuming keeps 1000; seekTo is called directly and reports 1500.
        send("PLAY", 0);
        service.seekTo(1500);
        send("STOP", -1);
        assertEquals(Arrays.asList("POSITION 1000", "STATE Paused", "STATE Playing", "POSITION 1000",
                "POSITION 1500", "STATE Stopped"), events);
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackUnstarted() {
        // Episode 1 now takes 500 ms to prepare, so the PAUSE below arrives while it is still
        // preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 500));
        send("PLAY", 1);
        send("PAUSE", -1);
        host.advance(1000);
        // Once preparation is over the track stays paused rather than starting.
        assertEquals("Episode 1, Paused", started());
        send("PLAY", 1);
        // The same track resumes: no TRACK, TEXT or Preparing, and playback begins at 0.
        assertEquals(Arrays.asList("STATE Playing", "POSITION 0"), events);
    }

    @Test
    public void playerErrorsStopPlaybackAndAreReported() {
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        // The player fails 500 ms into the track, before the 1000 ms advance is over.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), broken);
        send("PLAY", 1);
        events.clear();
        host.advance(1000);
        // Stopped is broadcast before the error, and the message names the track's title.
        assertEquals(Arrays.asList("STATE Stopped", "ERROR Unable to play Episode 1"), events);

        // Setting the live source now throws, so playback fails before it prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        events.clear();
        send("PLAY", 2);
        assertEquals(Arrays.asList("STATE Stopped", "ERROR Unable to play Sample live stream"), events);
        // getPosition gives -1 once the failed track has left the player.
        assertEquals("no track is left in the player", -1, service.getPosition());
    }
}
