package com.mivorio.dev614087.app1005583;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Long-press menu entries carry the track's list position as the item id and an action code as the
 * group id; onCreateTrackMenu writes them and onContextItemSelected dispatches on them, so both
 * must agree on the codes.
 */
public class Audio565188 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Used by saveListPosition and restoreListPosition to remember the first visible row across
     * pauses and restarts.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private static final String EVENT_TYPE_NAME = "Audio";
    /**
     * File name handed to the playlist manager for every load, save and expand request, and for
     * the load intent built when playing through the cache.
     */
    private static final String MANAGER_FILENAME = "Audio565188_playlist.json";

    private static boolean debugEnabled = true;

    /**
     * The six trackInfo strings are what dialog 2 displays; they are written by showTrackInfo and
     * the track-info callbacks and round-tripped through the saved state so a recreated dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, read from the live view in
     * onSaveInstanceState and re-applied by onPrepareDialog only when a description is shown;
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills dialog
     * 2 only while it is set, and onCreate asks for a fresh playlist (max age 0) while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching; set just before showDialog(3), cleared when the lookup
     * finishes, fails or is cancelled, and parcelled into the saved state so onCreate knows a
     * lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup, if any; onDestroy and a cancel of the progress dialog cancel it
     * so no result arrives after the dialog is gone.
     */
    MetadataTask currentMetadataTask;
    /**
     * Written by the metadata failure callback and read on the UI thread by isNewUrl and
     * onSaveInstanceState.
     */
    volatile String lastBadUrl;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate starts each instance with it false.
     */
    private boolean reloadPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * onServiceConnected or refreshList handles it first resets it to -1, so the track is started
     * at most once.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * serviceBound means onServiceConnected has run; bindRequested means bindService was called,
     * which lets onStart avoid a second bind and lets onStop unbind even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These five flags gate both the creation of menu entries in onCreateTrackMenu and their
     * handling in onContextItemSelected; the shown code only ever reads them, so they keep their
     * initial values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Whether the next blinker tick should make the time visible; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private boolean playlistExpandable;  // Does the playlist need to be expanded?
    private boolean refreshNeeded;  // Should we even show a refresh control?
    private boolean progressStarted;  // Are we showing progress on the refresh control?
    private MenuItem refreshItem;  // The menu item to show progress on
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private CacheSession trackCacheInfo;
    private AudioService audioService;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTitle; it survives recreation through the saved state and is compared
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Resource id used to look up the app's name for share text when no track text exists;
     * resolved once in onCreate.
     */
    int defaultIconRes = -1;
    private int pendingRequestCode = -1;  // When asking for permission, we keep track of the request until the response.
    /**
     * List position that the pending ringtone request applies to; travels with pendingRequestCode
     * through the permission dialogs and is reset to -1 when the request ends.
     */
    private int pendingRequestOption = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int swatchColor;
    private Toast toast = null;
    /**
     * Tint for active controls; applyTheme replaces it at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int normalTintColor = -536870913;
    /**
     * Tint for inactive indicators such as shuffle off and repeat off; applyTheme derives it from
     * the toolbar theme with normalTintColor as the fallback.
     */
    private int inactiveTintColor = -536870913;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * metadata callbacks touch the views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache pass, or null; startCacheSync starts a new pass only while it is null, so
     * at most one pass runs at a time.
     */
    private CacheSyncTask cacheTask;

    /**
     * Static, so every instance of this screen shares one reachability helper.
     */
    private static MivorioActivity.ReachabilityHelper parentChecker = new MivorioActivity.ReachabilityHelper();

    /* Handler for blinking the current time while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label's visibility, so while playback is paused the current
            // time flashes; stopBlink forces it back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Handler for updating the playback progress UI elements. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every second only while the service reports playing, so the updates
            // end by themselves on pause or stop; updateControls starts the chain.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet; the bar is set to -1 and the
                // label reads 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /* An asynchronous task that brings the cache states in line with the playlist. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads this activity's playlist
         * and both service fields through it.
         */
        Audio565188 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change, so onPostExecute skips the redraw.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per pass, so a change made mid-pass takes effect
                // on the next pass.
                boolean autoCacheEnabled = CachePrefs.isLocalCacheEnabled();
                boolean downloadEnabled = CachePrefs.isDownloadEnabled();

                // With the player bound the loop also writes the playing state of the current
                // track; without it only the file checks run.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // isCurrentItem is only acted on together with isPlayingPlaylist, so when the
                    // service plays another list the empty item never decides anything.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from restartCacheSync
                    // or onStop stops the pass between tracks rather than finishing the whole
                    // list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A pinned entry stays pinned only while local caching is on and
                                // its file exists; for example, with caching turned off every
                                // pinned entry in the list loses its flag in this pass.
                                if (cacheItem.pinned) {
                                    if (!(autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        // The cached file is gone.
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // The file is no longer around
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are handed to downloadFile when downloads are
                                // enabled, skipping live streams and tracks that are not
                                // downloadable; PLAYING or STREAMING entries that are not the
                                // current track of the played list are reset to STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        // A track is marked Playing/Streaming without our service playing it
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of the played list gets STREAMING, PLAYING or
                            // PAUSED from the service whether or not it already had a cache entry;
                            // when the service is neither playing nor paused its state is left as
                            // it was.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above but without any playing-state handling, since no
                    // player is bound to compare against.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (!(autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // The file is no longer around
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed into the AsyncTask's Object result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled pass or one that changed nothing leaves the
            // list as it is, otherwise the whole adapter is redrawn to show the new cache states.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder hands over the service through serviceRef; audioService is checked for
        // null before each use below. updateControls runs before any auto-play decision so the
        // controls already reflect the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes back through a reference held by the binder, so audioService can
            // still be null here and later code checks it.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // The service may already be paused on this list from an earlier visit, so the time
            // resumes blinking at once.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // When the service holds an equivalent list, the activity adopts the service's
                    // instance so both share one current index, and the adapter is pointed at it.
                    if (playlist.sameAs(p)) {
                        // The service still has the activity's playlist
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given the activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over a pending reload; for
                // example AutoPlayTrack 3 plays index 3 and then clears both requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Indicators are refreshed after the service is known, since getShuffleMode and
            // getRepeatMode can fall back to it.
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Runs CacheSyncTask once both services are connected; onStop cancels it and clears cacheTask
     * for the next start.
     */
    private void startCacheSync() {
        // Both service connections call this, so whichever connects second starts the pass; the
        // cacheTask check keeps a second parallel pass from starting.
        if (serviceBound && audioService != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /** Cancels a running sync pass and starts a new one over the current playlist and map. */
    private void restartCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // Cleared even when no task existed, so the null check in startCacheSync passes.
        cacheTask = null;
        startCacheSync();
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Unlike the playback connection, the result is used straight away below, so the cache
            // service is expected to be alive whenever this runs.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // setCurrentFile runs before mergeAndDelete, so the merge works with the shared cache
            // file already selected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio565188_cache.dat");
            // The cache map may still be loading at this point; AudioCacheServiceReceiver restarts
            // the pass once it has loaded.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cached-session info is dropped with the binding so nothing reads it after the
            // service is gone.
            trackCacheInfo = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio565188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The string names the theme parent checked by the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Only written when a lookup is running; onCreate takes the presence of this entry as a
        // sign that track info was being fetched.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // Lets onCreateOptionsMenu restart the refresh progress after recreation if it could not
        // be shown earlier.
        state.putBoolean("StartProgressWhenActionReady", progressStarted);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1, 2 and 3 match the ringtone, notification and alarm menu groups; the
            // list position comes from pendingRequestOption because the grant result does not
            // carry it.
            case 1:
                // A dismissed request gives empty arrays, so nothing is set and the pending fields
                // are still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset only at the end.
        this.pendingRequestCode = -1;
        this.pendingRequestOption = -1;
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses for the system write-settings
        // screen; the result code is ignored and canWrite is checked again because that screen
        // does not report a grant through it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user allowed changing system settings; continue with the pending request.
                if (pendingRequestCode != -1 && pendingRequestOption != -1) {
                    // The chain continues with the storage permission for the same request code
                    // and list position.
                    requestStoragePermission(pendingRequestCode, pendingRequestOption);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ringtone files need mounted external storage, so setRingtoneForItem checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated
        // as having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * color -1 means no swatch, so the controls keep their layout background. textColor is passed
     * on as is; applyTheme treats -1 as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }

        this.applyTheme(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a change made in the podcast preferences while away is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind when onStart runs again before the first connection
        // has arrived.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to the audio service, just to keep in touch with the same instance.
            Intent intent = new Intent("com.mivorio.dev614087.app1005583.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; cacheBound is set here so onStop unbinds even
        // before the connection arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop unregisters and nulls all of them, so
        // every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1005583.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the no-track state until
        // onServiceConnected calls it again.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already busy with a
        // load, save or expansion.
        if (playlistExpandable && !Audio565188_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding, since the pass reads the service fields this method is about
        // to leave behind.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Either flag means bindService was called, so unbinding is needed even if the connection
        // never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remember to de-register the receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The setters look these views up again by id when they find null, so the next start sees
        // fresh views.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Checks run in order: mounted storage, a loaded playlist, a valid index, not a live stream,
     * and telephony when the type is a ringtone; only then is SetRingtoneService started with the
     * item, folder and type, reporting back through SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int listPosition, int type) {
        if (isExternalStorageMounted()) {
            AudioItem i = null;
            if (playlist != null) {
                // Get the item.
                if (playlist.hasIndex(listPosition)) {
                    i = playlist.getItem(listPosition);
                }

                // Ignore invalid items.
                if (i == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (i.stream.isLive()) {
                    // getTypeName throws for any type other than ringtone, notification or alarm;
                    // all callers pass one of those three.
                    String errorMessage = getString(R.string.unable_to_set_live_stream, this.getTypeName(type));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Set a ringtone, notification or alarm sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_ITEM", i);
                    intent.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the code and position before the dialog opens so onActivityResult can continue the
     * chain when the settings screen returns.
     */
    private void requestSettingsPermission(int requestCode, int option) {
        pendingRequestCode = requestCode;
        pendingRequestOption = option;
        String explanation = getString(R.string.write_settings_permission_request);
        // showPermissionDialog gives this one listener to both buttons, so the which argument
        // tells OK from Cancel.
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1005583"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                };
        showPermissionDialog(explanation, listener, cancelListener);
    }

    /**
     * Stores the code and position first, since the grant arrives later in
     * onRequestPermissionsResult, which reads them.
     */
    private void requestStoragePermission(final int requestCode, final int option) {
        pendingRequestCode = requestCode;
        pendingRequestOption = option;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user
            // confirms the explanation dialog; Cancel or dismissing it abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio565188.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestOption = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                            }
                        };
                showPermissionDialog(explanation, listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(option, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(option, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index != -1) { // -1 is the click event of the RecyclerView Layout itself
            int groupId = item.getGroupId();
            // Group 6 is track info, handled in the else branch; every other group is an action
            // code from onCreateTrackMenu.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: // ringtones
                        if (ringtoneEnabled) {
                            // Write-settings access is asked for first and storage second; for
                            // example, on Android M or later without settings access, the
                            // notification group goes requestSettingsPermission(2, index), then
                            // the settings screen, then onActivityResult, then
                            // requestStoragePermission(2, index), then TYPE_NOTIFICATION.
                            if (!canWriteSettings())
                                requestSettingsPermission(1, index);
                            else
                                requestStoragePermission(1, index);
                        }
                        break;
                    case 2: // notifications
                        if (notificationEnabled) {
                            if (!canWriteSettings())
                                requestSettingsPermission(2, index);
                            else
                                requestStoragePermission(2, index);
                        }
                        break;
                    case 3: // alarms
                        if (alarmEnabled) {
                            if (!canWriteSettings())
                                requestSettingsPermission(3, index);
                            else
                                requestStoragePermission(3, index);
                        }
                        break;
                    case 4: // share
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem i = playlist.getItem(index);
                                if (i != null) {
                                    String text = buildNowPlayingText(i);
                                    // An item with neither title nor URL gives empty text, so the
                                    // share falls back to naming the app.
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, defaultIconRes));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Builds a PLAY intent for the track, wrapped in a PendingIntent together with
                    // a pending playlist-load intent, and asks the cache to fire it once the
                    // download is done; each PendingIntent gets its own request code from
                    // RequestCodeSource.
                    case 11: // play through the cache service
                        if (this.playlist != null) {
                            AudioItem i = this.playlist.getItem(index);
                            if (i != null && i.isDownloadable() && !i.stream.isLive()) {
                                int requestId = RequestCodeSource.next();
                                Playlist playlist = this.playlist;
                                String title = i.title;
                                intent = new Intent("com.mivorio.dev614087.app1005583.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_MANAGER_PREFIX", Audio565188_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev614087.app1005583.extra.TITLE", title);
                                }
                                Intent audioPlaylistLoadIntent = Audio565188_PlaylistManager.createLoadIntent(this, MANAGER_FILENAME);
                                intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeSource.next(), audioPlaylistLoadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                                if (playPendingIntent != null) {
                                    // When the cache service is bound the download is started
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY true and the play intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(i.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", i.uri);
                                        cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12: // queue for the cache service
                        // Queues the download without playback; same guards as the play-through
                        // case, so live streams and non-downloadable tracks are ignored.
                        if (this.playlist != null) {
                            AudioItem i = this.playlist.getItem(index);
                            if (i != null && i.isDownloadable() && !i.stream.isLive()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", i.uri);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.downloadFile(i.uri);
                                }
                            }
                        }
                        break;
                    case 13: // dequeue
                        // Cancelling needs the bound cache service; without it the choice has no
                        // effect.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem i = this.playlist.getItem(index);
                            if (i != null) {
                                audioCacheService.cancelDownload(i.uri);
                            }
                        }
                        break;
                    case 14: // resume, play
                    // Resume and play share one path: playTrack installs this playlist on the
                    // service and starts the chosen track.
                    case 15:
                        playTrack(index);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16: // pause
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing. startIndex and auto-play are reset
                        // before the intent is sent.
                        if (audioService != null && this.playlist != null
                                && this.playlist.sameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17: // stop
                        if (audioService != null && this.playlist != null
                                && this.playlist.sameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18: // rewind to the beginning
                        // The player seeks to 0 only for the current track of the played list,
                        // while the cache's stored position is zeroed for any track when the cache
                        // service is bound; the list is redrawn if either happened.
                        if (audioService != null && this.playlist != null) {
                            boolean rewound = false;
                            if (this.playlist.sameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                rewound = true;

                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19: // delete (cached item)
                        // When the cache service is not bound, deletion goes out as a DELETE
                        // intent that starts it.
                        if (this.playlist != null) {
                            AudioItem i = this.playlist.getItem(index);
                            if (i != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", i.uri);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(i.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info
                AudioItem i = this.playlist.getItem(index);
                if (i != null) {
                    // Set before showDialog(3) because onPrepareDialog for dialog 3 reads it to
                    // start the lookup.
                    pendingTrackInfoItem = i;
                    showDialog(3);
                }
            }
            // Every handled group reports the event as consumed, including the ones whose guards
            // did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565188_activity_title);

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            // NO_ID leaves the inflated root with whatever id its own layout gives it instead of
            // overriding it.
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlStub.inflate();
            if (musicControlsView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The two buttons are looked up once here; updatePlayPauseButtons also looks them up again
        // if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so recreating views later keeps the same value.
        if (defaultIconRes == -1) {
            defaultIconRes = ActivityIdResolver.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the info lookup was interrupted, which counts as getting
            // track info even if the info dialog was not showing.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // This calls the class's own setTitle(String), which writes the track title view
                // and statusText, not the window title.
                this.setTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // a fixed one is built here; when a load is running its broadcast will deliver the
        // playlist instead.
        if (!Audio565188_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565188_track_types, R.array.Audio565188_track_files);

            if (playlistExpandable) {
                // refreshNeeded keeps the refresh item in the menu. The max age is one day; 0 is
                // used while track info is involved.
                refreshNeeded = true;
                // A saved playlist up to a day old is fine unless track info is being shown.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays, with
                // the modes taken from preferences and the class name as its id.
                Playlist.Builder b = new Playlist.Builder(this);
                b.key = "Audio565188/playlist_2";
                b = b.fromResources(this, R.array.Audio565188_track_files, R.array.Audio565188_track_titles, R.array.Audio565188_track_descriptions, R.array.Audio565188_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.id = this.getClass().getName();
                playlist = b.build();
                // Re-create the adapter and restore the list position when the playlist changes.
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation both flags were restored from the saved
            // state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565188_track_types, R.array.Audio565188_track_files);
            }

            // A running expansion shows progress on the refresh item, or marks it pending until
            // the menu exists.
            if (Audio565188_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme derive the tints from the toolbar theme until the toolbar swatch
        // arrives.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is shown as an action in the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; progress requested before the
        // menu existed is started now that the item is found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;
        switch (item.getItemId()) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a loaded playlist; without one they fall through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave didSomething false, so after changing the mode the
                // item is also passed to the superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;
            case R.id.share:
                // Get the now playing text and share it.
                String nowPlaying = "";
                // With a track loaded the text is built from the service title, skipping the
                // no_track text, plus the URL of a remote item; for example title T and remote URI
                // U give listening_to(T) followed by a space and U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // Try to get the current item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to naming the app, so the share always has some text.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, defaultIconRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                didSomething = true;
                break;
            case R.id.refresh:
                // Replace the list with a new one.
                saveListPosition();  // So that we pick up in the same place.
                // The expansion runs in the manager; PLAYLIST_EXPANDED then installs the new list.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;
        }
        if (didSomething) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure the radio groups reflect the playlist's modes.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // Modes come from the saved preferences first, so the radio marks match what the
                // indicators show.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = sm.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = sm.findItem(R.id.shuffle_mode_on);
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(checkedId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play installs this playlist on the service and starts at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list the request goes to the service; otherwise
                // only the playlist's selection moves and the list is redrawn, without starting
                // playback.
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and announces the new one in
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void stopBlink() {
        // Also forces the label visible, since a blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar may have been nulled by onStop, so it is looked up again before resetting.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        // Both modes resolve through preferences first, then the playlist, then the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the name
        // is resolved to a path by the cache service and the file checked on disk. It runs on
        // CacheSyncTask's background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * OFF uses inactiveTintColor and the two repeating modes use normalTintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, the playlist and the preferences, so playback, a later
        // save and the next screen launch all agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Always set it on the playlist so changes will be saved properly.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode right after sees the new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int lightColor;
            switch (mode) {
                // SHUFFLE keeps the drawable already in the view and only changes the tint; the
                // other cases reset the drawable as well.
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    lightColor = inactiveTintColor;
                    break;
                case SHUFFLE:
                    lightColor = normalTintColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    lightColor = inactiveTintColor;
                    break;
            }

            iv.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Always set it on the playlist so changes will be saved properly.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the playlist at once; switching back to SEQUENTIAL
            // only changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is shuffled too, unless it is the same instance as this playlist,
            // which was just shuffled above, so one list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.isSameInstance(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name is turned back into the enum, with OFF when nothing is saved; the result is
     * null only when getPrefs gives null, so the fallbacks in getRepeatMode run only then.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatPref for the shuffle mode, with SEQUENTIAL when nothing is saved.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        // If there is no saved mode, the playlist or service determines it.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        // If there is no saved mode, the playlist or service determines it.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This named file holds only the two modes; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1005583.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingPlaylist() {
        // The guard most playback actions use: the service must be bound and playing an equivalent
        // of this screen's playlist.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this list, and exactly one of
        // the two buttons is visible at a time.
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        // Views are found lazily on first use, so these setters work whether or not the controls
        // were already looked up.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still carries
        // the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the long-press menu: group ids are the action codes that onContextItemSelected
        // dispatches on, and each item id is the list position.
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info, group 6, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need telephony, so the entry is hidden on devices without it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback entries follow the guards of onContextItemSelected: pause, resume, stop and
            // the player rewind act only on the current track of the playlist the service plays.
            boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(position);
            // For example, with the service paused on this row's track the menu offers Resume,
            // Stop and Rewind; any other row offers Play.
            if (isCurrent && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.pause);
            } else if (isCurrent && audioService.isPaused()) {
                menu.add(14, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(15, position, 0, R.string.play);
            }
            if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, position, 0, R.string.stop);
            }
            // Rewind also zeroes the stored position of a cache entry.
            if (audioService != null && (isCurrent || (item != null && audioCacheService != null && audioCacheService.hasItem(item.uri)))) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Cache entries only for tracks the cache can download. Without the cache service the
            // state is unknown, so only the two download entries, which also work by intent, show.
            if (item != null && item.isDownloadable()) {
                // With the cache service unbound the state stays NONE and not cached, which leads
                // to the two download entries.
                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                boolean cached = false;
                if (audioCacheService != null && audioCacheService.hasItem(item.uri)) {
                    cacheState = audioCacheService.getItem(item.uri).state;
                    cached = audioCacheService.isCached(item.uri);
                }
                // While a download is queued or running only Cancel is offered; a finished copy
                // offers Delete instead.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * toolbarColor -1 derives the normal tint from the toolbar theme's foreground; with no toolbar
     * theme the previous normalTintColor stays. normalTintColor is also the fallback for the
     * secondary colour that becomes inactiveTintColor.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeAttrs.getToolbarColor(ThemeAttrs.obtainAttributes(this, toolbarTheme));
                // With no toolbar theme the previous normalTintColor is kept and only the inactive
                // tint is recomputed below.
                normalTintColor = toolbarColor;
            }
        } else {
            normalTintColor = toolbarColor;
        }
        // Starts equal to the normal tint, so without a toolbar theme inactive controls look the
        // same as active ones.
        inactiveTintColor = normalTintColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeAttrs.getInactiveToolbarColor(ThemeAttrs.obtainAttributes(this, toolbarTheme), normalTintColor);
        }
        // The play and pause buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Title and current time
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalTintColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalTintColor);
        }
        // Previous
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalTintColor);
        }
    }

    private void playTrack(int listIndex) {
        // Set the current track in the playlist
        if (playlist != null) {
            // The selection moves even when playback cannot start, so the list still shows the
            // chosen row.
            playlist.setCurrentIndex(listIndex);
        }
        // Get the item from the list
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service field
        // is set.
        if ((a != null ? a.getItem(listIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Nulled so the next setTitle looks the view up again.
            this.titleView = null;
            // With the field set but the connection lost, the play intent is also used to bind
            // again; otherwise the controls are refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error here, since every caller passes one of the
                // three RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565188_PlaylistManager.class);
        // The manager gets a playlist carrying the key, modes and id but, unlike onCreate, not
        // filled from resources; the resource ids travel in the intent and the manager builds the
        // tracks.
        Playlist.Builder b = new Playlist.Builder(this);
        b.key = "Audio565188/playlist_2";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = this.getClass().getName();
        Audio565188_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565188_track_files);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565188_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565188_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565188_track_types);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
        // The manager saves the expanded list itself, so the next load can reuse it without
        // expanding.
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show that we're expanding the playlist.
        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only pointed at the new playlist, so the list
        // keeps its scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565188));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start playback right away if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.sameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; for example, paused on this very list leaves playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when it did not play, so a later refresh does not start it.
                autoPlayTrack = -1;
            } else {
                // Without a pending reload there is nothing to start; reloadPending is already
                // false on this path.
                if (!reloadPending) {
                    return;
                }
                boolean playlistMatches = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Save the current list position
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, such as an empty list, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are stored beside the list position when
                    // a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Builds "title (artist, album, year)" from the parts that are present; for
                // example title T with artist A and year Y but no album gives "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items also get their URL appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                itemTitle = title;
            } else {
                // Without a title the URL alone is used.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        // Empty when neither a title nor a URL exists; callers then fall back to naming the app.
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * When the service's list differs from the current one and is also not the same playlist as
     * the new one, the service is left untouched. Otherwise the new playlist's current index is
     * pointed at the track the service is on: the service playlist's own index when it still names
     * that item, else a lookup by item, then by URL. The service's playback state is copied over
     * and the new list installed with startIndex 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetState();
                if (!current.matches(playlist)) {
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the new list is searched by item and then by URL,
                    // with -1 when nothing matches.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Try with the URL
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is missing from the new list leaves its selection unchanged.
                    if (newPlaylist.hasIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Save the player state also
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Set the playlist on the audio service in any case.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1005583.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered only for the cache service's LOADED action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache map arrives after the first sync pass, which saw only the empty
            // map of a new process, so the pass runs again over the loaded entries.
            restartCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if the current playlist isn't playing.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app1005583.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException or NullPointerException for an unknown
                // or missing state string, so the service has to send one of the PlaybackState
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the bar before any sound
                    // plays.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        // Reset the seek bar and time at the beginning.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Reset the title.
                            setTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls sets the bar's maximum from the new duration and restarts
                        // the once-a-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1005583.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast rather than from the service, so it
                    // matches the moment the service reported it.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1005583.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app1005583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; when the service is stopped and a real title is
                // still shown, the title is cleared instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Reset the title.
                    text = "";
                }
                setTitle(text);
            } else if (!"com.mivorio.dev614087.app1005583.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app1005583.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old playlist: an empty service, or one playing the old list, is switched to
                // the new one below.
                boolean fixPlaylist;
                if (audioService != null) {
                    Playlist svp = audioService.getPlaylist();
                    fixPlaylist = (svp == null || svp.sameAs(playlist));
                } else {
                    fixPlaylist = false;
                }

                // The user may have changed these, so we need to apply them again to a new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static field, not through the
                // broadcast.
                Playlist p = Audio565188_PlaylistManager.currentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is saved again right away.
                    savePlaylist();

                    if (fixPlaylist) {
                        // audioService is non-null here, since fixPlaylist is only true when it
                        // was set.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // The cache pass may have run before this playlist arrived.
                    restartCacheSync();
                }
            } else if ("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, such as one older than the max age, so the list is
                // expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fixPlaylist;
                if (audioService != null) {
                    Playlist svp = audioService.getPlaylist();
                    fixPlaylist = (svp == null || svp.sameAs(playlist));
                } else {
                    fixPlaylist = false;
                }

                // The user may have changed these, so we need to apply them again to a new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio565188_PlaylistManager.currentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (fixPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The cache pass may have run before this playlist arrived.
                    restartCacheSync();
                }
                // Progress ends even when the manager had no playlist to hand over.
                hideRefreshItem();
            } else if (!"com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh progress; other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate used.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists are checked. EXPANDED leads to a new expansion; SAVED reloads the
     * saved copy if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable screens refresh their ads here.
            AdLoader.refresh();

            // Check whether the playlist has been expanded or saved.
            PlaylistStatus status = Audio565188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.SAVE", null, this, Audio565188_PlaylistManager.class);
        // The playlist goes to the manager through its static setCurrentPlaylist rather than in
        // the intent, so it must be set before the service starts.
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
        Audio565188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String buildEventName() {
        // Gives "audio_event" for this screen.
        return EVENT_TYPE_NAME.toLowerCase() + "_event";
    }

    protected void showRefreshItem() {
        // When the menu item does not exist yet the flag stays true, so onCreateOptionsMenu starts
        // the progress later; once expanded the flag is cleared.
        progressStarted = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
    }

    protected void hideRefreshItem() {
        // Cleared first, so a menu created later does not start the progress again.
        progressStarted = false;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    private void updateControls() {
        // The seek bar is always looked up again, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another list, the controls fall back to the
            // disabled no-track state and nothing else runs.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is replaced only when no title view or real title exists yet, so a
                // stream's now-playing text is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // Set the title
                    setTitle(audioService.getTrackTitle());
                }

                // Set the seekbar and time
                int position = audioService.getPosition();
                String s;
                if (position != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTime(s);
                // An unknown duration of -1 shows 0:00 as the total.
                if (duration != -1) {
                    s = TimeFormat.format(duration);
                } else {
                    s = "0:00";
                }
                setTotalTime(s);

                // Start the progress updates while playing.
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater; it stops by itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each call; user drags seek only while this list is
            // playing, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Update the current time indicator
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons finally match whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace each other instead of
            // queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewUrl(String currentUrl) {
        // Null URLs are never new, and a URL equal to the last one whose lookup failed is not
        // fetched again; with no failure recorded any non-null URL counts as new.
        return (currentUrl != null && !currentUrl.equals(lastBadUrl));
    }

    /**
     * maxAge is the maximum age, in milliseconds, of a saved playlist the manager may load.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.LOAD", null, this, Audio565188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that restoreListPosition in refreshList scrolls back to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown; each of the five
        // optional sections is hidden when its text is empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s;
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would find no content to scroll to.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried remotely unless their URL already failed, in which case
                // the info dialog opens with only the item's own data.
                if (audioItem.stream.isLive()) {
                    if (this.isNewUrl(audioItem.uri)) {
                        currentMetadataTask = new RemoteMetadataTask(new Audio565188_RemoteTrackInfoCallback(this, audioItem));
                        ((RemoteMetadataTask) currentMetadataTask).execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                TrackInfoCallback listener = new Audio565188_LocalTrackInfoCallback(this, audioItem);
                // Assets and local files are read by different tasks.
                if (audioItem.isAsset()) {
                    currentMetadataTask = new AssetMetadataTask(listener);
                    try {
                        String itemUrl = audioItem.uri;
                        // If the track has a folder, prepend it. After a rotation this dialog is
                        // restored before the playlist is loaded again; the folder is then the one
                        // of this screen's playlist key, "Audio565188/playlist_2".
                        String folder = playlist != null ? playlist.folder : "Audio565188";
                        // A null or empty folder leaves the asset path as the bare item URI.
                        if (folder != null && !"".equals(folder)) {
                            itemUrl = folder + "/" + itemUrl;
                        }

                        ((AssetMetadataTask) currentMetadataTask).execute(getAssets().openFd(itemUrl));
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentMetadataTask = null;
                        pendingTrackInfoItem = null;
                        // The item's own title and description are shown instead.
                        if (handler != null) {
                            handler.post(new Audio565188_AssetErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read as local files from their URI.
                currentMetadataTask = new FileMetadataTask(listener);
                ((FileMetadataTask) currentMetadataTask).execute(audioItem.uri);
                return;
            }
            // Without a pending item, for example if it was cleared before the dialog was
            // prepared, the missing-track runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio565188_MissingTrackRunnable(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled so the lookup's callback does not try to show a dialog on a destroyed
        // activity.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackInfoItem = null;
        // Drops the service reference; onStop has already unbound it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog, bindTrackInfo and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                final ProgressDialog gettingTrackInfoDialog =
                    new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(
                    getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the lookup and removes the
                            // dialog so the next request creates a fresh one; with no task running
                            // the dialog is only dismissed.
                            if (currentMetadataTask != null) {
                                currentMetadataTask.cancel(true);
                                currentMetadataTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = gettingTrackInfoDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called by the local lookup's callbacks (Audio565188_LocalTrackInfoCallback and
     * Audio565188_AssetErrorRunnable) once the lookup is over: the task and pending item are
     * dropped, as showTrackInfo does, and the fields left from an earlier track are emptied before
     * the caller fills them.
     */
    void clearTrackInfo() {
        currentMetadataTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Dialog 2 opens a new track's info at the top. Reads none of the fields, so callers may run
     * it before or after filling them.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs after the fields are set, since it inspects the description: onPrepareDialog restores
     * the scroll offset only when a description is shown, so a reused info dialog is put back at
     * the top here for a track without one.
     */
    void bindTrackInfo() {
        if ((trackInfoDescription == null || trackInfoDescription.length() == 0) && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * The task and pending item are cleared at once, and the UI work is posted to the handler.
     * With null or StreamMetadata.empty() only the item title is used. Otherwise the stream title
     * follows after a blank line, and the listener section opens with online or offline as the
     * metadata reports. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentMetadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 opens, so the two never show
                    // together.
                    removeDialog(3);
                    // The empty value is compared by identity, so only the very object
                    // StreamMetadata.empty() returns takes this branch.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream name follows the title after a blank line; for
                        // example title R and name N give R, two line separators, then N.
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(
                                metadata.online ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        // Each statistic goes on its own line through a format string resource,
                        // with current and unique listeners sharing one line.
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }
}
