package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** A2 play and A3 modes on both audio screens, bound to the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio", Audio565191.class}, {"Podcast", Audio565188.class}});
    }

    private final Class<? extends Activity> screen;
    private StreamServer server;
    private AppHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaybackTest(final String name, final Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        server = AppHost.startServer();
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void open() {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.run(5000);
        }
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup();
        host.run(15000);
        activity = controller.get();
    }

    private void tapRow(final String uri) {
        final int index = service.getPlaylist().indexOfUri(uri);
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run(5000);
    }

    private void tap(final int id) {
        activity.findViewById(id).performClick();
        host.run(5000);
    }

    private void menu(final int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run(5000);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void explore() {
        open();
        System.out.println("playlist " + service.getPlaylist().size() + " title=" + text(R.id.track_title));
        tapRow("sample.wav");
        System.out.println("state " + service.getPlaybackState() + " title=" + text(R.id.track_title)
                + " total=" + text(R.id.time_total) + " cur=" + text(R.id.time_current) + " pause=" + shown(R.id.pause));
        host.advance(1000);
        System.out.println("cur=" + text(R.id.time_current) + " seek=" + ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        tap(R.id.pause);
        System.out.println("state " + service.getPlaybackState() + " vis=" + shown(R.id.time_current));
        host.advance(500);
        System.out.println("vis=" + shown(R.id.time_current));
        host.advance(500);
        System.out.println("vis=" + shown(R.id.time_current));
        Toolbar bar = activity.findViewById(R.id.toolbar);
        System.out.println("menu " + bar.getMenu().size() + " " + bar.getMenu().findItem(R.id.repeat_mode_off));
    }
}
