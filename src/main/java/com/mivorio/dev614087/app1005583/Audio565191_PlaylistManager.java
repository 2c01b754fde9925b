/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each job records its progress as a
 * PlaylistStatus. The status is kept in a field and also written to shared preferences, so other
 * components can poll it through the static helpers. A successful load or expand replaces the
 * static currentPlaylist, which later expand and save jobs take as their input, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, where they flag the running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565191_PlaylistManager extends IntentService {

    private static final String PROP_KEY_PREFIX = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.";
    private static final String PROP_PREFS_KEY = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager";
    /**
     * Key, inside the preferences file named by PROP_PREFS_KEY, under which the enum name of the
     * latest status is stored.
     */
    private static final String PROP_STATUS = "STATUS";

    private static final String PROP_ACTION_LOAD = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.LOAD";
    private static final String PROP_ACTION_EXPAND = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.EXPAND";
    private static final String PROP_ACTION_SAVE = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.SAVE";
    private static final String PROP_ACTION_CANCEL = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev614087.app1005583.Audio565191.PlaylistManager.broadcast.ERROR";

    private static final String PROP_EXTRA_FILENAME = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME";
    private static final String PROP_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PROP_EXTRA_STATUS = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.STATUS";
    private static final String PROP_EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PROP_EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILES_RES_ID";
    private static final String PROP_EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PROP_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PROP_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PROP_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age used when a load intent carries no max-age extra; 86400000 ms is 24
     * hours.
     */
    private static final long DEFAULT_EXPIRY_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared by every job and by
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest loader and expander are kept so that onStartCommand and onDestroy, on the main
     * thread, can mark them cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true here, so once a cancel arrives, every later load or expand on this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio565191_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio565191_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is; without the
     * extra, onHandleIntent would apply the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(PROP_ACTION_LOAD, null, context, Audio565191_PlaylistManager.class);
        intent.putExtra(PROP_EXTRA_FILENAME, playlistFilename);
        intent.putExtra(PROP_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the saved playlist and builds it only when its age fits maxAgeMillis. Returns null and
     * sets a status saying why: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist playlist = null;

        PlaylistStatus loadErrorStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // A loader that reports cancelled or failed leaves the status at LOADING and the
                // method returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 3600000 ms before now with a max of 86400000 is fresh,
                    // and one 90000000 ms old is stale. A timestamp later than now gives a
                    // negative age, which counts as stale unless the max is 0 or less.
                    long ageMillis = now - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because the try block returns.
            setStatus(loadErrorStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status is stored. Enum.valueOf throws on a name that is not a
     * constant, and writeStatus only ever stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PROP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PROP_STATUS)) {
                String statusStr = prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PROP_KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio565191_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
     * followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean success = false;
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED status is written before the broadcast, so receivers that read the
                    // status see the finished save.
                    broadcastPlaylistSaved(playlistFilename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The field serves the broadcasts of this instance, and the preference serves the static
     * readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PROP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PROP_EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * usually follows.
     */
    private void writeStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PROP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the extras, so every caller sets the status first;
     * filename and id are added only when not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PROP_EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(PROP_EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(PROP_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last setStatus call of any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is delivered, and every broadcast
        // from onHandleIntent needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not cancelled; a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (PROP_ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(PROP_EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(PROP_EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PROP_EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(PROP_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        broadcastIntent.putExtra(PROP_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PROP_EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (PROP_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last stored; with none stored, the job
                // ends in ERROR_EXPANDING without an id.
                final Playlist compressedPlaylist = currentPlaylist;
                String playlistId = null;
                if(compressedPlaylist != null) {
                    playlistId = compressedPlaylist.id;
                }
                if (compressedPlaylist != null) {
                    // Each missing extra defaults to 0, so callers must pass all four string-array
                    // resource IDs.
                    final int fileResId = intent.getIntExtra(PROP_EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(PROP_EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(PROP_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(PROP_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(PROP_EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it as ERROR_SAVING.
                    final boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(PROP_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                    } else if (compressedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
                            if (expander != null) {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, types.
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descs = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The metadata of the compressed playlist is copied onto the
                                // expander so the expanded playlist keeps it.
                                expander.description = compressedPlaylist.description;
                                expander.title = compressedPlaylist.title;
                                expander.author = compressedPlaylist.author;
                                expander.image = compressedPlaylist.image;
                                // The key carries the asset folder of the playlist's asset tracks.
                                expander.key = compressedPlaylist.key;
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // The expander's cancellation is checked before its result, so a cancel during
                    // expansion reports CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: notify AudioService, replace currentPlaylist, broadcast, then
                        // save. As a result the final status is SAVED or ERROR_SAVING whenever a
                        // save was requested.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PROP_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else if (!cancelled) {
                        // Reached when no playlist came out of expansion and no cancellation was
                        // recorded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PROP_ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist, which is whatever the last successful load,
                // expand or setCurrentPlaylist left there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio565191_PlaylistManager.currentPlaylist, intent.getStringExtra(PROP_EXTRA_FILENAME));
            } else if (PROP_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job in progress. stopSelf() without a start ID stops the service even with intents
        // still queued, which leads on to onDestroy.
        if (intent != null && PROP_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
