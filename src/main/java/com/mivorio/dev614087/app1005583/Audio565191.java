/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and download state
 * through a bound AudioCacheService. The playlist is built straight from resource arrays, or
 * requested from Audio565191_PlaylistManager, which loads a saved JSON copy or expands the
 * definition and answers by local broadcast. onStart binds both services and registers four
 * receivers; onStop saves, cancels SyncTask, unbinds and unregisters them. Most actions first
 * check isCurrentPlaylistPlaying, so the service moves this screen's controls only while it holds
 * a playlist sameAs the local one.
 */
package com.mivorio.dev614087.app1005583;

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
 * Gets row taps and row context menus from PlaylistAdapter through the two listener interfaces,
 * and taps on the control bar buttons through onClick. The context menu ties the two halves
 * together: onCreateTrackMenu adds each entry with an action group id and the track index as item
 * id, and onContextItemSelected switches on that group id.
 */
public class Audio565191 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * True while the cache service is bound. onStart sets it from the result of bindService, the
     * connection sets it again, and onStop clears it after unbinding. startCacheSync requires it.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Code that finds it null starts AudioCacheService with an
     * action intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * The running SyncTask, or null. While it is non-null startCacheSync starts no second pass;
     * onStop and AudioCacheServiceReceiver cancel it and clear it so a new pass can start.
     */
    private SyncTask cacheSyncTask;
    private boolean configRetained;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in
     * onSaveInstanceState and restored in onCreate, so a recreated activity keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track definition must be expanded by the
     * manager. Only then does onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set by startRefreshIndicator when the refresh menu item does not exist yet;
     * onCreateOptionsMenu reads it and starts the indicator once the item is found. Saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. When the service already holds a playlist sameAs it,
     * audioConnection replaces it with the service's own instance, so index changes made here then
     * act on that same object.
     */
    private Playlist playlist;

    /**
     * State of the track info dialog (id 2). These fields are written to the instance state and
     * read back in onCreate, so the dialog can be shown again with the same text and scroll offset
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * The track whose info is being fetched and the task fetching it. Both are cleared when a
     * result is shown, when the progress dialog is cancelled, and in onDestroy; the item is also
     * saved in the instance state.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog; onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The refresh action item, or null when the menu has not been created or the item was removed.
     * startRefreshIndicator and stopRefreshIndicator only animate it when present.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. Checking both in onStart and playTrack keeps a second bind from being issued while
     * the first is pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tints for enabled and disabled controls. applyToolbarColors replaces both, first from
     * onCreate and again whenever a toolbar swatch arrives, before the icon updaters use them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private int displayRotation = -1;
    /**
     * Each flag gates both the context menu entry that onCreateTrackMenu adds and the matching
     * case in onContextItemSelected. shareMenuEnabled only decides whether the toolbar share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar progressSeekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSession cacheListener;
    /**
     * The visibility the blink runnable applies on its next tick; it flips every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. Info task
     * results go through it before any dialog call.
     */
    private final Handler handler = new Handler();

    private static MivorioActivity.ReachabilityHelper reachabilityHelper;
    private int toolbarBackgroundColor;
    private static boolean defaultEnabled;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or the settings screen is open. Both go back to -1 once the request is handled,
     * refused or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Resolved in onCreate when still -1; the share texts use it to name the app when a track
     * gives no text of its own.
     */
    int appNameResource = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the playback broadcasts of AudioService registered in onStart. Every action is
     * ignored unless isCurrentPlaylistPlaying holds, so a service busy with another playlist does
     * not move this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                String text;

                if ("com.mivorio.dev614087.app1005583.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum constant name; PlaybackState.valueOf throws
                    // when the extra is missing or names no constant, so the sender must always
                    // include it.
                    String stateName = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button and resets the seek bar and current
                        // time to zero before a duration is known; the title comes from the
                        // service when it is bound.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            showTimeText();
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            showTimeText();
                            break;
                        // On pause the current time starts blinking; showTimeText, reached from
                        // the Preparing, Playing and Stopped cases, stops the blinking again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // onStop drops the seek bar field, so a Stopped broadcast that arrives
                            // before updatePlaybackUi looks it up again here.
                            if (progressSeekBar == null) {
                                progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showTimeText();

                            // The title is blanked on stop unless it already reads no_track, so
                            // the "no track" text stays in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614087.app1005583.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar != null) {
                        // Positions use the same unit as the duration that updatePlaybackUi sets
                        // as the seek bar maximum, and TimeFormat turns them into the time text.
                        int position = intent.getIntExtra("com.mivorio.dev614087.app1005583.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev614087.app1005583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A real text is blanked while the
                    // service is stopped and the title is not no_track, which matches what the
                    // Stopped case does to the title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev614087.app1005583.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here
                } else if ("com.mivorio.dev614087.app1005583.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error broadcast without a message
                    // leaves the title as it was.
                    text = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev614087.app1005583.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Registered for the cache service's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache map arrives after the first sync pass, which saw only the empty
            // map of a new process, so the pass runs again over the loaded entries.
            if (cacheSyncTask != null) {
                // cancel(true) makes both loops in doInBackground stop at the next item, and
                // onPostExecute skips the adapter refresh for a cancelled task. Clearing the field
                // afterwards is what lets startCacheSync start a fresh pass.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = null;
            startCacheSync();
        }
    }

    /**
     * Handles the replies of Audio565191_PlaylistManager to the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylist, plus its error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the service's list is compared with
                // the old local list: the new list reaches the service only when the service had
                // none or was already on this playlist.
                boolean changeAudioService = false;

                if (audioService != null) {
                    // Only hand the new playlist to the service if it has none or the same one
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)) {
                        changeAudioService = true;
                    }
                }

                // Read before the swap, so any fallback in getRepeatMode or getShuffleMode uses
                // the old list's modes and the user's choice carries over to the returned list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot rather than the
                // broadcast extras. A null result leaves the screen as it was.
                Playlist newPlaylist = Audio565191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved modes to the returned playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state onto the new list and
                    // hands the list to the service, before the adapter is given it.
                    mergeCurrentWithNew(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back through the manager, which also puts it in the
                    // manager's static slot again.
                    savePlaylist();

                    if (changeAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinking, so a service paused on this
                    // playlist gets it started here.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }


                }

            } else if ("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding; the refresh indicator
                // stops whether or not a list came back.
                boolean changeAudioService = false;

                if (audioService != null) {
                    // Only hand the new playlist to the service if it has none or the same one
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)) {
                        changeAudioService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio565191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved modes to the returned playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeCurrentWithNew(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (changeAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                stopRefreshIndicator();
            } else if ("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum constant name; only ERROR_EXPANDING acts, by stopping the
                // refresh indicator that expandPlaylist started.
                String statusResult = intent.getStringExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.STATUS");
                if (statusResult != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread over the playlist and brings each URI's cache entry in line with
     * the files on disk, the cache settings and what the service is playing. It returns Boolean
     * true when any entry changed, so onPostExecute redraws the rows only then.
     */
    final class SyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean mediaChanged = false;
            // Both services must be present; otherwise the pass returns false without touching
            // anything.
            if (playlist != null && cacheService != null) {
                boolean localCacheEnabled = CachePrefs.isLocalCacheEnabled();
                boolean downloadEnabled = CachePrefs.isDownloadEnabled();
                if (audioService != null) {
                    // Only when the service holds a playlist sameAs the local one is its current
                    // item used; otherwise an empty item is used, and no track of this list
                    // matches it.
                    boolean currentItemIsSet = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem = currentItemIsSet ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    int i = 0;
                    while (true) {
                        if (i >= listSize || isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioIsCurrent = item.isSameTrack(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = cacheService.getItem(uri);
                                // A pinned entry loses its pin when local caching is off or its
                                // file is gone.
                                if (cacheInfo.pinned) {
                                    if (!(localCacheEnabled && fileExists(cacheInfo.filePath))) {
                                        cacheService.setItemFlag(uri, false);
                                        mediaChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (localCacheEnabled && fileExists(cacheInfo.filePath)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    mediaChanged = true;
                                }
                                // Read from the entry fetched before the updates above, so an
                                // entry just reset from DOWNLOADED to NONE still counts as
                                // DOWNLOADED in the checks below.
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued entries start downloading only while downloads are
                                // enabled, and only for tracks that are downloadable and not live
                                // streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentItemIsSet || !audioIsCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    mediaChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, even when no entry existed for its URI
                            // before.
                            if (currentItemIsSet && audioIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    mediaChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    mediaChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // If the service reference has gone null since the task started, only the pin
                    // and file checks run, since there is no current track to compare with.
                    int listSize = playlist.size();
                    int i = 0;
                    while (true) {
                        if (i >= listSize || isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = cacheService.getItem(uri);
                                if (cacheInfo.pinned) {
                                    if (!(localCacheEnabled && fileExists(cacheInfo.filePath))) {
                                        cacheService.setItemFlag(uri, false);
                                        mediaChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (localCacheEnabled && fileExists(cacheInfo.filePath)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    mediaChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return Boolean.valueOf(mediaChanged);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean bool = (Boolean) obj;
            if (!isCancelled()) {
                if (bool.booleanValue() && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for AudioService, bound in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder from the same process; serviceRef.get() may give null,
            // which the null checks below handle.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the controls up to date with the service before the playlists are reconciled.
            updatePlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();

                // If the service has no playlist or an empty one (e.g. service was killed),
                // then give it the local playlist.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // See if the playlists are the same.
                    if (playlist.sameAs(currentServicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = currentServicePlaylist;

                        // Make sure service knows not to start playing
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is given the service's instance so the rows and the service
                        // share one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }

                // An autoplay request from the launching intent is played once the service is
                // connected; the index is reset to -1 so a later reconnection does not play it
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved modes, and the cache pass starts here if the cache
            // service connected first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Track to play from the "AutoPlayTrack" intent extra, -1 for none. Whichever of
     * audioConnection and refreshPlaylistAdapter first has both a playlist and the service
     * consumes it.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service comes from a LocalBinder in the same process, like the audio
            // service.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is chosen and the entries of Audio565191_cache.dat are merged into it
            // before the first sync pass, so the pass sees those entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio565191_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBound goes false so startCacheSync will not start a pass until the service
            // connects again.
            cacheListener = null;
        }
    };

    /**
     * Runs SyncTask once both services are connected, from whichever connection comes second;
     * onStop cancels it and clears cacheSyncTask for the next start.
     */
    private void startCacheSync() {
        if (serviceBound && cacheBound && audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new SyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each tick flips the current time between visible and invisible. The tick timing is set
     * inside BlinkTimer; showTimeText stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    /**
     * One toast is reused by showToast, so repeated mode changes replace the text on screen
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565191_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    static {
        // The reachability helper is shared by every instance of the activity.
        defaultEnabled = true;
        reachabilityHelper = new MivorioActivity.ReachabilityHelper();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent activity can be reached for "material".
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission was granted there, the pending sound
        // request continues into setSoundWithPermission, which still checks storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service every time, then asks it to
                    // play the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows redraw; nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Same split as previous: without the service on this list, advance only moves
                    // the local index, with MANUAL as the reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between
                // the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and the
                // toast names the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackMenu stores the track index as the item id and the action as the group id;
        // -1 means no track, which goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int id = item.getGroupId();

            // Groups 1 to 3 set a system sound. Write-settings permission is needed first; if
            // missing, a dialog asks for it and the request continues in onActivityResult. The
            // group id is passed on as the sound type 1, 2 or 3.
            switch (id) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, trackIndex);
                        } else {
                            requestWriteSettingsPermission(id, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, trackIndex);
                        } else {
                            requestWriteSettingsPermission(id, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, trackIndex);
                        } else {
                            requestWriteSettingsPermission(id, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the item's text as plain text; an item with no usable text falls back
                    // to listening_to with the app name. A missing playlist or item shows an error
                    // toast instead.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        int messageId = -1;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityIdResolver.getAppName(this, appNameResource));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
                // the fetch that trackInfoItem selects.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                // Download only. Without a bound cache service the same request goes by DOWNLOAD
                // intent, with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (cacheService == null) {
                                    Intent si = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    si.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", audioItem.uri);
                                    si.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", false);
                                    startService(si);

                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Download and play. A PLAY intent for AudioService naming the track, playlist id
                // and manager prefix is wrapped in a PendingIntent and given to the cache service
                // as the autoplay intent. A second PendingIntent carries a playlist load request
                // for Audio565191_playlist.json; each gets its own request code from
                // RequestCodeSource.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                int requestCode = RequestCodeSource.next();

                                Playlist p = playlist;
                                String itemTitle = audioItem.title;

                                Intent si = new Intent("com.mivorio.dev614087.app1005583.audio.action.PLAY", null, this, AudioService.class);
                                si.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", trackIndex);
                                si.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    si.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_ID", p.id);
                                }

                                si.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_MANAGER_PREFIX", Audio565191_PlaylistManager.getKeyPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    si.putExtra("com.mivorio.dev614087.app1005583.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio565191_PlaylistManager.createLoadIntent(this, "Audio565191_playlist.json");

                                si.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, si, 0);
                                // If no PendingIntent is obtained nothing is downloaded and an
                                // error toast is shown.
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        // Without a bound cache service the request goes by
                                        // intent, with AUTOPLAY true and the PendingIntent
                                        // attached.
                                        si = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        si.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", audioItem.uri);
                                        si.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", true);
                                        si.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(si);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Resume and play both go through playTrack, which hands the local playlist to the
                // service and plays the index.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop below, act only when the service holds this playlist and the
                // chosen row is its current track; otherwise nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistsMatch = false;

                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playlistsMatch = true;
                            }
                        }

                        if (playlistsMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistsMatch = false;

                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playlistsMatch = true;
                            }
                        }

                        if (playlistsMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewind. On the service's current track of this list it seeks to 0 and zeroes the
                // cached progress; on any other track it only zeroes the cached progress, which
                // needs the cache service. Rows redraw only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean requiresUiRefresh = false;

                        boolean playlistsMatch = false;

                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playlistsMatch = true;
                            }
                        }

                        if (playlistsMatch) {
                            requiresUiRefresh = true;

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            requiresUiRefresh = true;

                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        if (requiresUiRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached file, by DELETE intent when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent si = new Intent("com.mivorio.dev614087.app1005583.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                si.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", audioItem.uri);
                                startService(si);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to super. Every handled group returns true, even when its flag
                // kept it from acting.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565191_activity_title);

        // The music controls are inflated from a stub; with NO_ID as the inflated id the inflated
        // layout keeps the id it has in its own layout file.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility; the other buttons only need the click listener.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }


        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResource == -1) {
            appNameResource = ActivityIdResolver.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the info dialog was showing or an info fetch
            // was still running when the state was saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service is connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can show or start the refresh item as before.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this decides how to build the playlist. When it is already
        // loading or expanding, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio565191_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist definition needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565191_track_types, R.array.Audio565191_track_files);
            if (playlistExpandable) {
                // Show the refresh icon
                needRefreshAction = true;

                // Accept a saved playlist up to 24 hours old unless track info is being restored
                long cacheDuration = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(cacheDuration);

            } else {
                // Build the playlist directly from resources
                Playlist.Builder builder = new Playlist.Builder(this);

                // Uses the same key, source, modes and id as expandPlaylist, so both ways of
                // building give lists made from the same settings.
                builder.key = "Audio565191/playlist_3";

                builder = builder.fromResources(this, R.array.Audio565191_track_files, R.array.Audio565191_track_titles,
                        R.array.Audio565191_track_descriptions, R.array.Audio565191_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start recomputes the flags while the manager is busy; a recreated activity
            // keeps the values it restored above.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio565191_track_types, R.array.Audio565191_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Only an expansion shows the refresh indicator; a load in progress does not.
            if (Audio565191_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no text colour is known yet, so applyToolbarColors takes it from the toolbar
        // theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to write the playlist to Audio565191_playlist.json. The list itself goes
     * through the manager's static slot, set just before the service is started, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.SAVE", null, this, Audio565191_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", "Audio565191_playlist.json");
        Audio565191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while
        // info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the info dialog clears showingTrackInfo, so a later save does
                        // not reopen it on recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);

                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);

                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a new dialog and onPrepareDialog starts a fresh
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });


                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item either sits on the toolbar with the share icon or is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that need expanding. An indicator requested
        // before the menu existed starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped; unbinding is done in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // Only shows a toast saying there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved first, so refreshPlaylistAdapter can scroll back to it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlayingText = "";

            // The service's track wins: the title goes into listening_to, and for a remote item
            // the URI is appended after the formatted text. For example, title "Song" with a
            // remote URI gives listening_to("Song") + " " + the URI.
            if (audioService != null && audioService.hasTrack()) {

                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        ActivityIdResolver.getAppName(this, appNameResource));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The two shuffle entries leave handled false, so the return value comes from super.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act only when a playlist exists; otherwise the item goes to
            // super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position, playback state name and current track are written to preferences
        // each time the activity pauses.
        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        switch (id) {
            // Fills each section of the info dialog from the trackInfo fields; a section with an
            // empty value has its heading, divider and text hidden.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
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
                    }


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text. Only a visible description triggers it.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }


                }
                break;
            // Chooses the fetch by track kind: live streams use RemoteMetadataTask, assets
            // AssetMetadataTask, other items FileMetadataTask. Each task goes into trackInfoTask
            // so cancelling the dialog can stop it.
            case 3:
                if (trackInfoItem != null) {
                    if (trackInfoItem.stream.isLive()) {
                        // Remote metadata is fetched only if this URI differs from lastBadUrl.
                        // Otherwise the dialog opens with empty metadata.
                        if (!isNewUrl(trackInfoItem.uri)) {
                            showTrackInfo(trackInfoItem, StreamMetadata.empty());
                        } else {
                            AudioItem item = trackInfoItem;

                            RemoteMetadataTask bgTask = new RemoteMetadataTask(new RemoteTrackInfoCallback(this, item));

                            trackInfoTask = bgTask;
                            bgTask.execute(item.uri);
                        }
                    } else {
                        AudioItem item = trackInfoItem;
                        LocalTrackInfoCallback cb = new LocalTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folderName = playlist.folder;
                                // Asset path: with folder "music" and URI "a.mp3" the path is
                                // "music/a.mp3"; with a null or empty folder it is just "a.mp3".
                                String filepath = (folderName == null || "".equals(folderName)) ? filename : folderName + "/" + filename;
                                assetTask.execute(getAssets().openFd(filepath));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the error is reported through a posted runnable.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }

                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(cb);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new MissingTrackRunnable(this));
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle entry that matches the current mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat entries: ONE_TRACK checks single and ALL_TRACKS checks all; OFF, and any
                // other value, leave off checked.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        // -1 means the swatch gave no background colour, so the controls keep theirs; the text
        // colour still goes to applyToolbarColors, where -1 means the theme decides.
        if (bkgColor != -1) {
            toolbarBackgroundColor = bkgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes come from rows without a track and are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int viewId) {
        // Builds nothing for an index the playlist does not have. The info entry needs an item;
        // the header then uses its title.
        if (playlist != null && playlist.hasIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }

            // Playback entries follow the guards of onContextItemSelected: pause, resume, stop and
            // the player rewind act only on the current track of the playlist the service holds.
            boolean isCurrent = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(viewId);
            // Exactly one of pause, resume or play is added, so a row never offers two ways to
            // start the same track.
            if (isCurrent && audioService.isPlaying()) {
                menu.add(16, viewId, 0, R.string.pause);
            } else if (isCurrent && audioService.isPaused()) {
                menu.add(14, viewId, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(15, viewId, 0, R.string.play);
            }
            if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, viewId, 0, R.string.stop);
            }
            // Rewind also zeroes the stored position of a cache entry.
            if (audioService != null && (isCurrent || (item != null && cacheService != null && cacheService.hasItem(item.uri)))) {
                menu.add(18, viewId, 0, R.string.audio_context_menu_rewind);
            }
            // Cache entries only for tracks the cache can download. Without the cache service the
            // state is unknown, so only the two download entries, which also work by intent, show.
            if (item != null && item.isDownloadable() && !item.stream.isLive()) {
                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                boolean cached = false;
                if (cacheService != null && cacheService.hasItem(item.uri)) {
                    cacheState = cacheService.getItem(item.uri).state;
                    cached = cacheService.isCached(item.uri);
                }
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, viewId, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(19, viewId, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, viewId, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, viewId, 0, R.string.audio_context_menu_download);
                }
            }
        }

    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission used as request codes.
     * A grant maps them to the RingtoneManager type and sets the pending track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted, refused or for another code.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked. The manager's stored status decides: EXPANDED
        // re-expands, SAVED reloads, and any other status does nothing.
        if (playlistExpandable) {
            // Ads are refreshed on the same condition.
            AdLoader.refresh();

            PlaylistStatus status = Audio565191_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The same 24 hours onCreate uses.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the value held in the field is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }


        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed; serviceBinding stops a
        // second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev614087.app1005583.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound beside it, and unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so receivers are never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1005583.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1005583.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the controls at once; the seek bar and title view were dropped in onStop.
        updatePlaybackUi();


    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio565191_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync pass is cancelled before unbinding, since it calls both services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views are dropped so later calls look them up again.
        titleView = null;
        progressSeekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one track. Title "Song" with artist "A" and year "2000" gives
     * "Song (A, 2000)"; album alone gives "Song (Album)"; a remote item adds a space and its URI;
     * no title uses the URI alone. The result is wrapped in listening_to, or is "" when nothing
     * was found.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songText = "";

        if (audioItem != null) {
            String songName = audioItem.title;
            if (songName != null && songName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    songText = songName + " (";

                    if (hasArtist) {
                        songText = songText + artist;
                        if (hasAlbum) {
                            songText = songText + ", " + album;
                        }

                        if (hasYear) {
                            songText = songText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        songText = songText + album;
                        if (hasYear) {
                            songText = songText + ", " + year;
                        }
                    } else if (hasYear) {
                        songText = songText + year;
                    }

                    songText = songText + ")";
                } else {
                    songText = songName;
                }

                if (audioItem.isRemote()) {

                    if (songText.length() > 0)
                        songText = songText + " ";

                    songText = songText + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    songText = audioItem.uri;
                }
            }
        }

        return songText.length() > 0 ? getString(R.string.listening_to, songText) : "";
    }

    /**
     * A textColor of -1 takes the active colour from the toolbar theme; any other value is used as
     * given. The inactive colour is derived from the active one when the theme resolves.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarResId != 0) {
                activeColor = ThemeAttrs.getToolbarColor(ThemeAttrs.obtainAttributes(this, toolbarResId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarResId != 0) {
            inactiveColor = ThemeAttrs.getInactiveToolbarColor(ThemeAttrs.obtainAttributes(this, toolbarResId), activeColor);
        }

        // Play, pause, previous, next and the time texts get the active colour; shuffle and repeat
        // start inactive until their icon updaters run.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * True whenever the service holds a playlist sameAs the local one, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Hands the manager an empty playlist carrying the key, source, modes and id, plus the
     * resource arrays to expand it from. The manager is asked to save the result and later answers
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent si = new Intent("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565191_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio565191/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio565191_PlaylistManager.setCurrentPlaylist(builder.build());
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565191_track_files);
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565191_track_titles);
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565191_track_descriptions);
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565191_track_types);
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", "Audio565191_playlist.json");
        si.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(si);

        startRefreshIndicator();
    }

    /**
     * Asks the manager to load the saved playlist no older than maxAge ms; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.LOAD", null, this, Audio565191_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME", "Audio565191_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1005583.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshIndicator() {
        // If the menu item exists it animates now and refreshing stays false; otherwise refreshing
        // records the request for onCreateOptionsMenu.
        boolean needStart = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }

        refreshing = needStart;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved position and handles a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // -1 is the default intent value for autoplay
                boolean playlistsMatch = playlist.sameAs(audioService.getPlaylist());

                // Only start playback if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }

                // The request is used up even when nothing was played.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistsMatch = playlist.sameAs(audioService.getPlaylist());

                // Only start playback if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Makes the track current locally, then, if the adapter has an item for it and the service is
     * bound, hands the playlist to the service and sends PLAY with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // The title view is dropped so setTrackTitle looks it up again.
            titleView = null;

            // When not bound yet, the play intent is also used to bind; audioConnection updates
            // the controls once connected, so the refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // -1 means no row is fully visible, which is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", i);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes the values before returning.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference wins. loadRepeatModePref returns null only when getPrefs gives no
        // preferences; otherwise it defaults to OFF, so the playlist and service fallbacks are
        // reached only in that case.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1005583.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // valueOf throws if the stored string names no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference; the
     * toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Also save to preferences so it applies next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on always reshuffles the local list, even when it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Force a re-shuffle
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very same object as the local list it has just been
                // shuffled above, so it is not shuffled a second time.
                boolean alreadyShuffled = playlist != null && servicePlaylist.isSameInstance(playlist);

                if (!alreadyShuffled) {
                    // Force a shuffle on the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Also save to preferences so it applies next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the new playlist's current track and playback state from the service, then gives the
     * list to the service. A service on a playlist that neither matches the old local list nor is
     * sameAs the new one is left alone.
     */
    private void mergeCurrentWithNew(Playlist newPlaylist) {
        // Carry the service's current track and state over to the new playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();

                // When the service list matches the old local list only the playback state is
                // copied below; otherwise the current index is worked out first.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is in the service: leave it alone
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service index is kept if its item is the service's current item;
                    // otherwise the current item is looked up in the new list, first as an item,
                    // then by URI. For example, a current URI found at index 2 of the new list
                    // makes 2 the new current index.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // Try to match the item first
                            currentIndex = newPlaylist.indexOf(audioItem);

                            // Then try to match the URI
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index the new list lacks, -1 included, leaves its current index
                    // unchanged.
                    if (newPlaylist.hasIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Keep the playback state on the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);

            // Make sure service knows not to start playing
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a track in range. Live streams are refused,
     * as are ringtones on devices without phone hardware; otherwise SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void startSetSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.hasIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent si = new Intent(this, SetRingtoneService.class);
                            si.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_ITEM", audioItem);
                            si.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            si.putExtra("com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(si);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone hardware.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Records the request so it can continue after a permission answer. Without storage permission
     * the request code is the sound type 1 to 3, which onRequestPermissionsResult maps back; with
     * it, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog explains first: OK asks for the
            // permission, Cancel or dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio565191.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;

                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Explains the need for write-settings permission; OK opens the system page for this package
     * with request code 50, which onActivityResult handles. Cancel or dismissing drops the
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1005583"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;

            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    private boolean fileExists(String path) {
        // False without the cache service or for a null or empty path; the stored path is turned
        // into a file path by the cache service before the check.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; the button constant passed to it tells them apart.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The view is looked up once and then kept.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text is saved and restored with
        // the instance state.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the field.
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            // The seek bar works only while the service holds this playlist; otherwise everything
            // resets to zero, the title reads no_track and the rows redraw.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when there is no title view
                    // yet, no text, or the no_track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeString;
                    int position = audioService.getPosition();
                    // -1 from the service means no position or duration yet, shown as "0:00".
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        progressSeekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    position = audioService.getDuration();
                    if (position != -1) {
                        timeString = TimeFormat.format(position);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // The progress updater starts only while playing and then posts itself again
                    // every 1000 ms.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the user's own drags seek, and only while the service holds this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showTimeText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean trackPlaying) {
        // The pause button shows only when a track plays from this playlist; in every other case
        // the play button shows.
        boolean playing = false;

        if (trackPlaying && isCurrentPlaylistPlaying()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the seek bar and time text to the service's position every 1000 ms while playing; once
     * playback stops it posts itself no more until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressSeekBar != null) {

                int position = audioService.getPosition();

                if (position != -1) {

                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the blinking and leaves the current time visible; the view must have been found once
     * by setCurrentTimeText.
     */
    private void showTimeText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the fetch and then, on the handler's thread, swaps the progress dialog for the info
     * dialog filled from the item and metadata, scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a stream. With metadata, a title "Radio" and stream name "Jazz"
     * give "Radio", two line separators, then "Jazz", and the extra section lists status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String extra;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getName().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getName()
                    : audioItem.title;

            // online shows the online status.
            extra = getString(metadata.online ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            extra = "";
        }

        trackInfoShoutcast = extra;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Steps of LocalTrackInfoCallback and AssetErrorRunnable, the local counterpart of
     * showTrackInfo. This one ends the finished fetch and clears the fields left from an earlier
     * track; the callers set the new fields after it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;

        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The info dialog opens scrolled to the top, as in showTrackInfo. Reads no field, so callers
     * may run it before or after setting them.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs after every field is set, since it inspects the description just assigned:
     * onPrepareDialog applies the scroll offset only when a description is shown, so a reused
     * info dialog is put back at the top here for a track without one.
     */
    void bindTrackInfo() {
        // Only a reused dialog with a view needs this; a dialog not yet inflated is built at the
        // top.
        if ((trackInfoDescription == null || trackInfoDescription.length() <= 0) && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                sv.scrollTo(0, 0);
            }
        }
    }

    private boolean isNewUrl(String url) {
        boolean isNew = false;

        // True for any non-null URI other than lastBadUrl. Null counts as not new.
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Saved and restored with the instance state under "LastBad7Html" and read by isNewUrl.
     */
    volatile String lastBadUrl;

    /**
     * SHUFFLE only applies the active tint and keeps the drawable already set; every other mode
     * sets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint; ALL_TRACKS uses the plain
     * repeat drawable with the active tint; OFF and any other mode use the plain drawable with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeAttrs.getThemeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);

                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }

    }


}
