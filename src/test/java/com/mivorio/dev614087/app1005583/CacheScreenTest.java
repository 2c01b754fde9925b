package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private StreamServer server;
    private AppHost host;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void explore() {
        ActivityController<Audio565191> c = Robolectric.buildActivity(Audio565191.class,
                new Intent(host.app, Audio565191.class)).setup();
        host.run(5000);
        Audio565191 a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        System.out.println("longclick " + row.performLongClick());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
        if (d instanceof AlertDialog) {
            ListView lv = ((AlertDialog) d).getListView();
            for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println(" item " + lv.getAdapter().getItem(i));
        }
    }
}
