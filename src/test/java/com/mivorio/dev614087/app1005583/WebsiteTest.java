/*
 * Robolectric tests of the Website759966 screen, driven through its WebView's client, download
 * listener, menu and key events. Before each test, openFromLauncher turns on activity checking and
 * finds the launcher entry for the screen. open then builds the screen and caches its WebView and
 * WebViewClient, which every test uses afterwards. install registers fake external activities with
 * the package manager, so that links and downloads resolve or fail on demand. Started intents are
 * read back one at a time from the application shadow, and toasts and dialogs are read from their
 * shadows.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

/** Website759966: opening, links, load errors, refresh, back and download. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Root of the screen's pages in the app's assets; relative hrefs and NAVIGATION_PAGE paths are
     * resolved against it.
     */
    private static final String PAGES = "file:///android_asset/Website759966/";
    /**
     * Extra key carrying a page path to another screen; the test reads it from the started intent.
     */
    private static final String NAV = "com.mivorio.dev614087.app1005583.NAVIGATION_PAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    private Website759966 activity;
    private WebView web;
    private WebViewClient client;

    /** A started activity must resolve, as on a device; an intent no app takes throws. */
    @Before
    public void openFromLauncher() {
        shadowOf(app).checkActivities(true);
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If the package manager lists no launcher entry for Website759966, launch stays null and
        // open receives null.
        Intent launch = null;
        for (final ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Website759966.class.getName())) {
                launch = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        open(Website759966.class, launch);
    }

    /**
     * Also called by later tests to open a second screen or a subclass. Each call replaces
     * activity, web and client, so later checks apply to the newest screen.
     */
    private void open(final Class<? extends Website759966> screen, final Intent intent) {
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        web = (WebView) activity.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
    }

    /** Another app that takes action on links of scheme (and of type, when not null). */
    private void install(final String action, final String scheme, final String type) {
        // The class name is the scheme, plus "Player" for a typed filter. For example, "http" and
        // "httpPlayer" stay separate, so both forms can be registered without one replacing the
        // other.
        final ComponentName app2 = new ComponentName("com.example.other", "com.example.other." + scheme + (type == null ? "" : "Player"));
        final IntentFilter filter = type == null ? new IntentFilter(action) : IntentFilter.create(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity must be registered before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(app2);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(app2, filter);
    }

    /** A main-frame request, as the WebView (API 24+) hands it to the client. */
    private static WebResourceRequest request(final String url) {
        // isForMainFrame returns true, so the client treats the URL as the page itself, not as a
        // sub-resource.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The URL most recently passed to loadUrl on this WebView; it is not where
     * shouldOverrideUrlLoading returning false would navigate.
     */
    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Runs every task posted to the main looper, so work the client defers has completed before
     * the test checks state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensItsAssetPageWithItsTitle() throws Exception {
        assertEquals(PAGES + "index.html", loaded());
        try (InputStream page = app.getAssets().open("Website759966/index.html")) {
            assertTrue(page.read() >= 0);
        }
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The title comes from the screen's own setup, not from the page HTML.
        assertEquals("Website", toolbar.getTitle().toString());
        // activity_000_classes names no parent: no up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void linksOfThePageGoToTheirApps() throws Exception {
        // Each row holds an href in index.html, the action of an external app to register (null:
        // none), and the expected outcome. That outcome is the started intent's scheme and data,
        // an in-app class name, or null when the WebView loads the link itself. The sms row
        // expects its body query to be dropped from the data, while mailto and geo keep theirs.
        final String[][] links = {
                {"tel:+15555550123", Intent.ACTION_DIAL, "tel:+15555550123"},
                {"sms:+15555550123?body=Hello", Intent.ACTION_VIEW, "sms:+15555550123"},
                {"mailto:hello@example.com?subject=Hello", Intent.ACTION_VIEW, "mailto:hello@example.com?subject=Hello"},
                {"geo:0,0?q=51.5007,-0.1246", Intent.ACTION_VIEW, "geo:0,0?q=51.5007,-0.1246"},
                {"market://details?id=com.mivorio.dev614087.app1005583", Intent.ACTION_VIEW, "market://details?id=com.mivorio.dev614087.app1005583"},
                {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ"},
                {"mivorio:Audio565191", null, Audio565191.class.getName()},
                {"other.html", null, null},
                {"http://localhost:8765/", null, null}};
        final String page;
        try (Scanner s = new Scanner(app.getAssets().open("Website759966/index.html"), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            page = s.useDelimiter("\\A").next();
        }
        for (final String[] link : links) {
            // Every href in the table must appear in the page, which keeps the table in step with
            // the asset.
            assertTrue(link[0], page.contains("href=\"" + link[0] + "\""));
            if (link[1] != null) {
                // The scheme is the text before the first colon, for example "market" for the
                // store link.
                install(link[1], link[0].substring(0, link[0].indexOf(':')), null);
            }
        }
        for (final String[] link : links) {
            // Relative hrefs are resolved against the asset root; absolute URLs are used as they
            // are.
            final String url = link[0].contains(":") ? link[0] : PAGES + link[0];
            // true: handled by the app, false: the WebView shows it itself
            assertEquals(url, link[2] != null, client.shouldOverrideUrlLoading(web, request(url)));
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the intent its own link started.
            final Intent started = shadowOf(app).getNextStartedActivity();
            if (link[2] == null) {
                assertNull(url, started);
            } else if (link[1] == null) {
                assertEquals(link[2], started.getComponent().getClassName());
            } else {
                assertEquals(link[1], started.getAction());
                // The scheme-specific part excludes any fragment, so this compares scheme and body
                // as the table lists them.
                assertEquals(link[2], started.getScheme() + ":" + started.getData().getSchemeSpecificPart());
            }
        }
        // No toast, because every external link found an app.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(PAGES + "index.html", loaded());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // No apps are registered here. Each scheme has its own message, and the unknown in-app
        // screen is named with its percent-escape decoded, "%20" becoming a space.
        final String[][] links = {
                {"tel:+15555550123", "No dialer is available on this device."},
                {"sms:+15555550123", "No app found to open the link."},
                {"mailto:hello@example.com", "No email clients are configured."},
                {"geo:0,0?q=1,2", "No app found to open the map location."},
                {"market://details?id=x", "No app found to open the market link."},
                {"vnd.youtube:abc", "No app found to open the link."},
                {"mivorio:Nowhere%20Screen", "Failed to open mivorio:Nowhere Screen"}};
        for (final String[] link : links) {
            // The String overload is used. It still returns true, so the WebView never tries to
            // load the link itself.
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
        // Exactly one toast per link.
        assertEquals(links.length, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PAGES + "index.html", loaded());
    }

    @Test
    public void linkFormsBecomeTheIntentsAppsTake() {
        install(Intent.ACTION_DIAL, "tel", null);
        install(Intent.ACTION_SENDTO, "smsto", null);
        client.shouldOverrideUrlLoading(web, "tel://555 1234");
        assertEquals("5551234", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        client.shouldOverrideUrlLoading(web, "smsto:5551234?body=Hi");
        final Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
        // The body query moves into the sms_body extra and is removed from the data.
        assertEquals("Hi", sms.getStringExtra("sms_body"));
        client.shouldOverrideUrlLoading(web, "smsto:5551234?body=Fish%20%26%20chips");
        // The body is percent-decoded: "%20" becomes a space and "%26" an ampersand.
        assertEquals("Fish & chips", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
        // A blank page right after an app link replays the link; after a web link it reloads that.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("smsto:5551234", shadowOf(app).getNextStartedActivity().getDataString());
        // Returning false means the client calls no loadUrl. The URL that loaded() shows after the
        // next blank page therefore comes from the client's own reload.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:8765/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("http://localhost:8765/", loaded());
        // A page of another screen goes there as its NAVIGATION_PAGE, which that screen opens.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Website759966/other.html"));
        final Intent other = shadowOf(app).getNextStartedActivity();
        // The extra holds the path inside the target screen's asset folder; the new screen
        // prefixes its asset root to it.
        assertEquals("/other.html", other.getStringExtra(NAV));
        open(Website759966.class, other);
        assertEquals(PAGES + "other.html", loaded());
    }

    @Test
    public void failingPageShowsRetryDialogAndRetryReloadsIt() {
        // After this call, every loadUrl on the shadow WebView also runs the client's page-started
        // and page-finished callbacks.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        client.onPageStarted(web, PAGES + "index.html", null);
        // A host-lookup failure on the main frame of the page now loading.
        client.onReceivedError(web, request(PAGES + "index.html"), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        idle();
        // The failed page is swapped for a blank one, and the history is cleared.
        assertEquals("about:blank", loaded());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry loads the failed URL again, not the blank page that replaced it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PAGES + "index.html", loaded());
    }

    @Test
    public void onlyAFailingCurrentPageShowsTheDialog() {
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        client.onPageStarted(web, PAGES + "index.html", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The failing URL is a stylesheet, not the current
        // page, so nothing changes and no dialog appears.
        client.onReceivedError(web, -2, "net::ERR", "http://localhost:8765/style.css");
        idle();
        assertEquals(PAGES + "index.html", loaded());
        assertNull(ShadowDialog.getLatestDialog());
        // Paused: the blank page, but no dialog. Refresh then retries the failed page, not the blank one.
        activity.onPause();
        client.onReceivedError(web, -2, "net::ERR", PAGES + "index.html");
        idle();
        assertEquals("about:blank", loaded());
        assertNull(ShadowDialog.getLatestDialog());
        activity.onResume();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGES + "index.html", loaded());
    }

    @Test
    public void refreshReloadsTheCurrentPageWithASpinnerWhileLoading() {
        // Refresh is looked up in the toolbar's menu, where its action view serves as the loading
        // spinner.
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        client.onPageStarted(web, PAGES + "other.html", null);
        // An expanded action view means the spinner shows while a page loads; onPageFinished
        // collapses it.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(web, PAGES + "other.html");
        assertFalse(refresh.isActionViewExpanded());
        // clickMenuItem returns true when the screen handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGES + "other.html", loaded());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        // Two history entries, with other.html current, so one back step is possible.
        shadowOf(web).pushEntryToHistory(PAGES + "index.html");
        shadowOf(web).pushEntryToHistory(PAGES + "other.html");
        pressBack();
        assertEquals(PAGES + "index.html", web.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        // The second back finds no history and finishes the screen, so goBack was called only
        // once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnceThePageRendererIsGone() {
        shadowOf(web).pushEntryToHistory(PAGES + "index.html");
        shadowOf(web).pushEntryToHistory(PAGES + "other.html");
        // Returning true tells the WebView the app handled the lost renderer. After that, back
        // leaves at once even though two history entries remain.
        assertTrue(client.onRenderProcessGone(web, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a full press, down then up, as a device would.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadOpensTheFileInAnAppForItsType() {
        install(Intent.ACTION_VIEW, "http", "audio/*");
        final String url = "http://localhost:8765/audio/episode1.wav";
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla", "attachment", "audio/wav", 1000);
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // The intent carries both the URL and the MIME type, so only a typed viewer would match.
        assertEquals("audio/wav", view.getType());
    }

    @Test
    public void downloadOfATypeNoAppTakesOpensTheLink() {
        // This registered app takes only untyped http links, so the typed intent finds no match
        // and the plain link is sent instead.
        install(Intent.ACTION_VIEW, "http", null);
        final String url = "http://localhost:8765/audio/episode1.wav";
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla", "attachment", "audio/wav", 1000);
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(url, view.getDataString());
        assertNull(view.getType());
    }

    /** The screen with a parent list: the up arrow shows and opens the first name that is a screen. */
    public static class WithParent extends Website759966 {
        @Override
        public String[] getParentClassNamesArray() {
            // Names are tried in order. The empty name, the unknown class and the other package's
            // class are skipped. ".Audio565191" resolves against the app's package and is taken,
            // so "Audio565188" is never reached.
            return new String[] {"", "NoSuchScreen", "com.example.other.Main", ".Audio565191", "Audio565188"};
        }
    }

    @Test
    public void upGoesToTheFirstParentThatIsAScreenOfTheApp() {
        open(WithParent.class, new Intent());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        final Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio565191.class.getName(), up.getComponent().getClassName());
        // Up clears the activities above the parent and finishes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
