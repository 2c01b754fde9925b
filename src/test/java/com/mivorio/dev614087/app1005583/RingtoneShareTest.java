/*
 * Drives both audio screens under Robolectric through their row context menus and checks the
 * outcome of each sound or share entry: SetRingtoneService broadcasts, the bytes written into
 * MediaStore entries, the values of the last insert, the default sound of each type, the
 * permission dialogs, the toasts and the share intents. Base sets up the server, the host, a
 * receiver for the service's answers and the output streams the service writes into. Each test
 * opens a screen, picks an entry, and for a sound then calls assertSoundSet, which runs the host
 * and checks all of these together. Screens runs every test once per screen with that screen's row
 * positions. Service starts the service from a download or directly.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sounds from a track through SetRingtoneService, and sharing, on both audio screens. */
@RunWith(Enclosed.class)
public class RingtoneShareTest {
    /**
     * Action and extra names are built by appending to this prefix, for example SRS +
     * "RINGTONE_SET" or SRS + "AUDIO_ITEM".
     */
    static final String SRS = "com.mivorio.dev614087.app1005583.SetRingtoneService.";
    /**
     * The remote track's URL: it ends the share text of that track and keys its file in the audio
     * cache.
     */
    static final String EPISODE = "http://localhost:8765/audio/episode1.wav";

    /** The harness around one screen: server, host, the started screen, broadcasts, sound copies. */
    abstract static class Base {
        StreamServer server;
        AppHost host;
        Activity screen;
        /**
         * Every RINGTONE_SET or ERROR broadcast, in arrival order; assertSoundSet reads only the
         * last, and the tests count all of them.
         */
        final List<Intent> answers = new ArrayList<>();
        /** What the service writes into each MediaStore entry (the shadow numbers new rows from 1). */
        final Map<Uri, ByteArrayOutputStream> copies = new HashMap<>();

        @Before
        public void setUp() {
            server = AppHost.startServer();
            host = new AppHost();
            // Mounted storage is the starting state of every test; refusesWithToasts unmounts it
            // to get the storage toast.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            final IntentFilter filter = new IntentFilter(SRS + "RINGTONE_SET");
            filter.addAction(SRS + "ERROR");
            // The receiver is registered before any screen opens, so no answer sent during a later
            // host.run is missed.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    answers.add(intent);
                }
            }, filter);
            // Ten entries cover the at most three inserts a test makes, since the shadow numbers
            // new rows from 1.
            for (int id = 1; id <= 10; id++) {
                final Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                // Each time an entry is opened for writing, a new buffer replaces the old one in
                // copies, so copies holds only the last write to that Uri.
                shadowOf(host.app.getContentResolver()).registerOutputStreamSupplier(entry, () -> {
                    copies.put(entry, new ByteArrayOutputStream());
                    return copies.get(entry);
                });
            }
        }

        @After
        public void tearDown() {
            // A null server is skipped here, so tearDown still runs its check when setUp did not
            // get one.
            if (server != null) {
                server.stop();
            }
        }

        void open(final Class<? extends Activity> cls) {
            // setup() takes the screen through create, start and resume; host.run then gives the
            // screen's own work time to finish before rows are looked up.
            screen = Robolectric.buildActivity(cls, new Intent(host.app, cls)).setup().get();
            host.run(15000);
        }

        /** Long-presses the row and returns its context menu entry named titleRes, or null. */
        MenuItem entry(final int row, final int titleRes) {
            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Scrolling and then idling the main looper lays the row out; without it
            // findViewHolderForAdapterPosition can return null and the long click would throw.
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
            // The long click shows the context menu as an AlertDialog whose list items are the
            // MenuItems themselves.
            final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            final ListAdapter items = menu.getListView().getAdapter();
            MenuItem found = null;
            for (int i = 0; i < items.getCount(); i++) {
                final MenuItem item = (MenuItem) items.getItem(i);
                // Titles are compared with the resource string. When several items match, the last
                // one wins; when none does, null is returned, as for the ringtone entry on a
                // device without a phone.
                if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                    found = item;
                }
            }
            // The menu is closed here so that the caller can hand the item straight to
            // onContextItemSelected.
            menu.dismiss();
            return found;
        }

        void pick(final int row, final int titleRes) {
            final MenuItem item = entry(row, titleRes);
            // The failure message is the entry's title, so a missing entry is named in the report.
            assertNotNull(screen.getString(titleRes), item);
            screen.onContextItemSelected(item);
        }

        /** Runs the service and checks the copy, its MediaStore row and the default of the type. */
        void assertSoundSet(final int type, final String folder, final byte[] expected) {
            // The service runs during host.run; afterwards its last answer must be RINGTONE_SET
            // and not ERROR.
            host.run(10000);
            assertEquals(SRS + "RINGTONE_SET", answers.get(answers.size() - 1).getAction());
            // The type's default now points at the inserted row, and copies.get(sound) holds the
            // bytes the service wrote there.
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertArrayEquals(expected, copies.get(sound).toByteArray());
            final List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(host.app.getContentResolver()).getInsertStatements();
            // The last insert is this sound's row. For example, TYPE_NOTIFICATION expects
            // RELATIVE_PATH to be Environment.DIRECTORY_NOTIFICATIONS + "/", with IS_RINGTONE and
            // IS_ALARM both false.
            final ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(folder + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }

        /**
         * Counts the started services whose component is SetRingtoneService; the refusal tests
         * expect 0.
         */
        int ringtoneStarts() {
            int n = 0;
            for (final Intent i : shadowOf(host.app).getAllStartedServices()) {
                n += SetRingtoneService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
            }
            return n;
        }

        /**
         * Sets the WRITE_SETTINGS app-op for this uid and package, using MODE_ERRORED when it is
         * refused.
         */
        void setCanWriteSettings(final boolean allowed) {
            shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                    allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        }

        /**
         * The path is relative to the working directory, as in "stubs/media/episode1.wav".
         */
        static byte[] read(final String path) throws Exception {
            return Files.readAllBytes(new File(path).toPath());
        }
    }

    /** Sounds and sharing through each screen's own menus (Radio: built from resources; Podcast: expanded feed). */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens extends Base {
        /**
         * Each row gives the screen class, the adapter positions of its asset, remote and live
         * rows, and the remote track's title as it appears in share text. The test name is the
         * class, from {0}.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return Arrays.asList(new Object[][]{
                    {Audio565191.class, 0, 1, 2, "Episode 1"},
                    {Audio565188.class, 2, 0, 3, "episode1"}});
        }

        private final Class<? extends Activity> cls;
        /**
         * Row positions differ by screen: asset 0, remote 1 and live 2 on Audio565191, and asset
         * 2, remote 0 and live 3 on Audio565188.
         */
        private final int asset;
        private final int remote;
        private final int live;
        private final String remoteTitle;

        public Screens(final Class<? extends Activity> cls, final int asset, final int remote, final int live,
                final String remoteTitle) {
            this.cls = cls;
            this.asset = asset;
            this.remote = remote;
            this.live = live;
            this.remoteTitle = remoteTitle;
        }

        /**
         * For example src/main/assets/Audio565191/sample.wav, the same bytes the service must copy
         * for an asset row.
         */
        private byte[] sample() throws Exception {
            return read("src/main/assets/" + cls.getSimpleName() + "/sample.wav");
        }

        @Test
        public void setsRingtoneNotificationAndAlarm() throws Exception {
            // Storage is granted before the screen opens, so each pick below starts the service
            // without a permission request.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(cls);

            pick(asset, R.string.audio_context_menu_ringtone);
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, sample());

            // A remote file is downloaded from the server first.
            pick(remote, R.string.audio_context_menu_notification_sound);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    read("stubs/media/episode1.wav"));

            pick(asset, R.string.audio_context_menu_alarm_sound);
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, sample());
            // Three picks give three RINGTONE_SET answers and no ERROR.
            assertEquals(3, answers.size());
        }

        @Test
        public void asksForWriteSettingsThenStorage() throws Exception {
            // Write-settings is refused first, so the pick shows the explanation dialog before
            // anything else.
            setCanWriteSettings(false);
            open(cls);
            pick(asset, R.string.audio_context_menu_notification_sound);
            // This dialog is the support AlertDialog, unlike the platform AlertDialog that holds
            // the context menu.
            final android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            // Idling after the click runs the handler, which starts the system settings screen for
            // a result.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

            // The user allows it on the settings screen; storage is asked next with the type's code.
            setCanWriteSettings(true);
            // The result arrives after the app-op is allowed, and only then is storage requested.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Nothing is started while the storage request is still open.
            assertEquals(0, ringtoneStarts());

            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The answer goes back with the request's own code and permissions, as the system
            // would deliver it.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, sample());
        }

        @Test
        public void refusedPermissionsSetNothing() {
            // Storage is not granted here, so the first pick ends at the storage request.
            open(cls);
            // Storage refused.
            pick(asset, R.string.audio_context_menu_alarm_sound);
            final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            // Write-settings refused on the settings screen: storage is never asked.
            setCanWriteSettings(false);
            pick(asset, R.string.audio_context_menu_ringtone);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
            // The last storage request is still the first one, so the cancelled settings screen
            // did not lead to a second request.
            assertEquals(request, shadowOf(screen).getLastRequestedPermission());

            assertEquals(0, ringtoneStarts());
            // Running the host afterwards shows that no delayed answer arrives either.
            host.run(5000);
            assertEquals(0, answers.size());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        }

        @Test
        public void refusesWithToasts() {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(cls);
            // A live row has no file to copy, so the alarm entry ends in a toast that names the
            // type.
            pick(live, R.string.audio_context_menu_alarm_sound);
            assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

            // A menu from before the list changed names a row that is gone.
            final RoboMenuItem stale = new RoboMenuItem(99);
            // The item's id 99 and group 2 match no row of the current list, so the screen shows
            // its selection error.
            stale.setGroupId(2);
            screen.onContextItemSelected(stale);
            assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

            // Without a phone the ringtone entry is gone, and one offered before is refused.
            final MenuItem ringtone = entry(asset, R.string.audio_context_menu_ringtone);
            final TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
            // Once the phone type is NONE, the menu built next leaves the ringtone entry out, and
            // the item saved before is still refused.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(asset, R.string.audio_context_menu_ringtone));
            screen.onContextItemSelected(ringtone);
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            // With storage unmounted, the notification entry is refused with a toast.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            pick(asset, R.string.audio_context_menu_notification_sound);
            assertEquals("The notification sound cannot be set without external storage.", ShadowToast.getTextOfLatestToast());
            // None of the four refusals started the service.
            assertEquals(0, ringtoneStarts());
        }

        @Test
        public void sharesTrackAndNowPlaying() {
            open(cls);
            // A remote track shares its title followed by its URL; the asset shares its title
            // only.
            pick(remote, R.string.audio_context_menu_share);
            assertShared("Listening to " + remoteTitle + " " + EPISODE);
            pick(asset, R.string.audio_context_menu_share);
            assertShared("Listening to Sample track");

            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Clicking the row starts that track, and the screen's own share menu item then shares
            // the track now playing.
            list.findViewHolderForAdapterPosition(remote).itemView.performClick();
            host.run(5000);
            assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
            assertShared("Listening to " + remoteTitle + " " + EPISODE);
        }

        private void assertShared(final String text) {
            // Each call takes the next started activity, so successive checks match the shares in
            // the order they were made.
            final Intent send = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The service's own sources and its error answer. */
    @RunWith(RobolectricTestRunner.class)
    public static class Service extends Base {
        @Test
        public void copiesTheCachedFileOfARemoteTrack() throws Exception {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(Audio565191.class);
            // On Audio565191, row 1 is the remote episode; downloading it fills the audio cache.
            pick(1, R.string.audio_context_menu_download);
            host.run(10000);
            // The cached file is found by the track's URL in the cache named audio_cache.dat.
            final File cached = new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(EPISODE));
            assertTrue(cached.exists());
            // The cached copy is told apart from the server's file.
            final byte[] local = "cached copy".getBytes("UTF-8");
            // Overwriting the cached file lets assertSoundSet prove that the service copied the
            // cache and did not fetch from the server.
            try (FileOutputStream out = new FileOutputStream(cached)) {
                out.write(local);
            }
            pick(1, R.string.audio_context_menu_notification_sound);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, local);
        }

        @Test
        public void failedDownloadAnswersError() throws Exception {
            // Port 0 lets the system pick a free port. Every request gets 404 with no body (length
            // -1), so the download fails.
            final HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            missing.createContext("/", exchange -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            missing.start();
            try {
                final String url = "http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.wav";
                // The service is started directly with the track, the folder and the type extras
                // it reads.
                host.app.startService(new Intent(host.app, SetRingtoneService.class)
                        .putExtra(SRS + "AUDIO_ITEM", new AudioItem(url, "Gone", "", AudioItem.StreamType.REMOTE))
                        .putExtra(SRS + "AUDIO_FOLDER", "Audio565191")
                        .putExtra(SRS + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
                host.run(10000);
            } finally {
                // Stopping the server in finally, with no delay, frees the port even when the run
                // throws.
                missing.stop(0);
            }
            // The failure gives exactly one ERROR answer, with a message naming the track, no
            // MediaStore insert and no default alarm.
            assertEquals(1, answers.size());
            assertEquals(SRS + "ERROR", answers.get(0).getAction());
            assertEquals("Unable to set Gone as the sound",
                    answers.get(0).getStringExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE"));
            assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        }
    }
}
