/*
 * Hosts a toolbar screen around a WebView that loads a bundled asset page named in the launch
 * intent, a saved WebView state or a default URL from resources. ChromeClient enlarges database
 * quotas and turns the page's geolocation prompts into Android runtime permission requests,
 * parking the pending callback and origin in fields until onRequestPermissionsResult answers
 * request code 1. NavigationClient tracks the current and last URLs, sets the loading flag that
 * expands or collapses the refresh item, and routes each link either to an external app or into
 * the WebView. When the current page fails to load, about:blank replaces it and, while the
 * activity is resumed, a retry dialog is offered.
 */
package com.mivorio.dev614087.app1005583;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website759966 extends MivorioActivity {
    /**
     * Shared by all instances; used only to answer isParentReachable.
     */
    private static MivorioActivity.ReachabilityHelper helper;
    /**
     * When true, sms links skip their own branch in handleUrl and non-web URLs are sent out of the
     * WebView; it stays false in this class.
     */
    private boolean externalHandling = false;
    /**
     * Last non-blank URL whose load started; refresh reloads it and handleLoadError compares
     * failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is only built while it is true.
     */
    private boolean resumed;
    /**
     * Left false here, so the WebView geolocation setting is never switched on and ChromeClient
     * denies every location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation answer, kept together with geoOrigin while a permission request
     * or rationale dialog is outstanding and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private static String[] locationPermissions;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can expand the refresh item straight away.
     */
    private boolean loading = false;
    WebView webView;
    /**
     * -1 means the theme has not been resolved yet.
     */
    int themeId = -1;

    static {
        helper = new ReachabilityHelper();
        locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a lookup or invocation
     * failure leaves the call without effect, and nothing happens once webView has been dropped.
     */
    private void invokeWebViewMethod(final String methodName){
        if(webView != null){
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem(){
        if(refreshItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website759966_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The start page is chosen in this order: a non-empty NAVIGATION_PAGE extra, then saved state,
     * then the default URL from strings.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is looked up only when no value has been set before.
        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Website759966_activity_title);
        // The sync manager has to exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Website759966.ChromeClient());
        if(this.geolocationEnabled){
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new Website759966.NavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are only available from Lollipop
        // (API 21).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom controls are built in but not drawn, so pinch zoom works without on-screen buttons.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with the server's MIME type; when
        // none exists, the bare URL goes to UrlOpener.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    UrlOpener.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = this.getIntent();
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev614087.app1005583.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            this.webView.loadUrl("file:///android_asset/Website759966" + navigationPage);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website759966_webview_content));
        }

        final LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse the item later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(loading){
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back steps through WebView history first; the activity handles it only when there is no
        // history or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(this.webView != null){
                    if(this.currentUrl != null){
                        // Reloading currentUrl instead of calling reload() matters after an error:
                        // the WebView then shows about:blank, but currentUrl still holds the
                        // failed page, so refresh retries that page.
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // Cookie syncing is paused together with the WebView and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Code 1 is the location request made from ChromeClient; with no pending callback
                // the result goes to the superclass.
                if(geoCallback == null || geoOrigin == null){
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                final int count = grantResults.length;
                // Starts true only when there are results, so an empty array counts as a denial;
                // {GRANTED, DENIED} also ends up false at the second entry.
                boolean allGranted = grantResults.length > 0;
                for(int i=0; i<count; ++i){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        allGranted = false;
                        break;
                    }
                }
                // Passing false for retain means the page is asked again on its next request.
                this.geoCallback.invoke(this.geoOrigin, allGranted, false);
                // Clearing both fields makes later code-1 results go to the superclass.
                this.geoCallback = null;
                this.geoOrigin = null;
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater updater) {
            // Each time a database exceeds its quota, twice its estimated size is granted; an
            // estimate of 5 MB gives a 10 MB quota.
            updater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused at once and nothing is stored.
            if(!geolocationEnabled){
                callback.invoke(origin, false, false);
                return;
            }
            // When both location permissions are already held, the origin is granted at once
            // without storing the callback.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Website759966.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website759966.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                // If Android says a rationale should be shown, a dialog comes first: OK requests
                // the permissions, while Cancel or dismissing the dialog denies the origin.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Website759966.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                   ActivityCompat.shouldShowRequestPermissionRationale(Website759966.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website759966.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website759966.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                } else {
                    // Otherwise the permissions are requested directly, and the answer arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Website759966.this, locationPermissions, 1);
                }
            }
        }
    }

    final class NavigationClient extends WebViewClient {
        /**
         * URL last routed by handleUrl; the about:blank branch goes back to it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page has finished means canGoBack turns false, so
            // the back key then leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is not recorded, so after an error currentUrl still names the page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        private void handleLoadError(final WebView view, final String url){
            // Only failures for the page in currentUrl react; a failing image or script at another
            // URL is ignored.
            if(currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is only shown while the activity is resumed and not finishing, so it
                // is not attached to a screen that is going away.
                if (resumed && !Website759966.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website759966.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(currentUrl != null) {
                                // currentUrl still holds the failed URL here, so Retry loads that
                                // page again.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // The request-based error callback sends its URL to the same handler as the older
            // string form.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail){
            // The WebView whose renderer has gone is destroyed and dropped; returning true reports
            // the loss as handled, and later uses of webView check for null.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based callback routes through handleUrl just like the string form.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is stored as lastUrl and kept out of the WebView.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, or false
         * to let the WebView load it. Checks run in this order: internal links, tel, sms and smsto
         * (only when externalHandling is off), mailto, geo, market, vnd.youtube, the
         * externalHandling branch, then the asset, blank and default cases.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // Internal links go to UrlOpener.openUri; if that returns false, a toast shows the
            // link's display form.
            if (UriUtils.isInternalLink(uri)) {
                if (!UrlOpener.openUri(Website759966.this, uri)) {
                    Toast.makeText(Website759966.this.getApplicationContext(), Website759966.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer (DIAL rather than CALL), so the user confirms before
                // any call is placed.
                this.launchActionView("android.intent.action.DIAL", IntentFactory.adjustUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website759966.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchIntent(IntentFactory.adjustUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchActionView("android.intent.action.VIEW", IntentFactory.adjustUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchActionView("android.intent.action.VIEW", IntentFactory.adjustUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchActionView("android.intent.action.VIEW", IntentFactory.adjustUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchActionView("android.intent.action.VIEW", IntentFactory.adjustUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website759966.this.externalHandling) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        UrlOpener.openUrl(view.getContext(), intentUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(Website759966.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = intentUrl;
                    return true;
                } catch (final Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Website759966.this.getApplicationContext(), Website759966.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (intentUri != null) {
                            Toast.makeText(Website759966.this.getApplicationContext(), Website759966.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentUrl;
                            return true;
                        }
                        Toast.makeText(Website759966.this.getApplicationContext(), Website759966.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean supported = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    supported = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (supported) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            } else {
                this.lastUrl = urlString;
                return false;
            }
        }

        private boolean launchActionView(final String action, final Uri uri, final int errorStringId) {
            // lastUrl is recorded before the launch, so it is set even when no app handles the
            // intent. A zero errorStringId suppresses the toast.
            this.lastUrl = uri.toString();
            // handleUrl ignores this result and returns true either way, so the WebView never
            // loads these links, even when launching fails.
            try {
                Website759966.this.startActivity(new Intent(action, uri));
                return true;
            } catch (final Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(Website759966.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent with UrlOpener.createIntent from the URI and scheme; like
         * launchActionView, it records lastUrl first and shows the generic toast on failure.
         */
        private boolean launchIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Website759966.this.startActivity(UrlOpener.createIntent(uri, scheme));
                return true;
            } catch (final Exception e) {
                Toast.makeText(Website759966.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
