/*
 * Plays one playlist at a time through a single MediaPlayer. Start intents reach onStartCommand
 * and become play, pause, stop or startTrack. startTrack builds a fresh player, picks an asset, a
 * file, a cached file or a network URL as its source and prepares it asynchronously; onPrepared,
 * onCompletion and onError carry playback on from there. Every state change goes through setState,
 * which mirrors it into the playlist, broadcasts it, runs the position updates and moves the
 * notification in or out of the foreground. Playlists loaded by the managers on worker threads
 * reach the service through the static instance, posted to the main thread.
 */
package com.mivorio.dev614087.app1005583;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the device's MediaPlayer. The screens bind to it through
 * LocalBinder (binding with the audio.action.START intent), hand it their playlist and drive it
 * with start intents (play, pause, stop, previous, next). It reports through local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in the STATE_CHANGED broadcast, so renaming a constant changes what receivers
     * get.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.mivorio.dev614087.app1005583.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev614087.app1005583.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev614087.app1005583.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev614087.app1005583.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev614087.app1005583.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev614087.app1005583.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev614087.app1005583.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev614087.app1005583.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev614087.app1005583.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1005583.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app1005583.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app1005583.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1005583.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev614087.app1005583.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev614087.app1005583.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev614087.app1005583.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev614087.app1005583.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE";

    /**
     * Name under which getCachedPath looks up the map registered with AudioCacheService; when none
     * is registered, every remote track is streamed.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * One ID shared by the foreground, paused and cancel calls, so there is at most one playback
     * notification.
     */
    private static final int NOTIFICATION_ID = 565191;
    /**
     * Gap between POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The running service, for the playlist managers' static calls. Set and cleared on the main
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Track index played when a playlist the service asked a manager for arrives with auto-play
     * on. The screens set it to 0 and auto-play off, so a late load does not start playback.
     */
    public int startIndex;
    /**
     * requestPlaylist sets autoPlay and waitingForPlaylist together, and playlistLoaded clears
     * them. A non-null pendingPlaylistId is the only id playlistLoaded accepts as the requested
     * playlist.
     */
    private boolean autoPlay;
    private boolean waitingForPlaylist;
    private String pendingPlaylistId;

    private Playlist playlist;
    /**
     * The track in the player, and the playlist it was started from.
     */
    private AudioItem currentItem;
    /**
     * Set by startTrack. play compares it with playlist to tell whether the player's track belongs
     * to it, and updatePlaylist replaces it only when it is the same object as playlist.
     */
    private Playlist trackPlaylist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; position, duration, seek and start are only valid
     * on a prepared player.
     */
    private boolean prepared;
    /**
     * Set by startTrack only when no cached file was found and the URL itself is the source.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * stop passes it to stopSelf, which ends the service only if no later start command has
     * arrived.
     */
    private int lastStartId;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Reschedules itself every POSITION_INTERVAL_MILLIS while Playing. setState and releasePlayer
     * remove it, and the state check ends a pass that was already queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; IMPORTANCE_LOW keeps the playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Cleared in onDestroy; the posted playlist callbacks read it on the main thread, so a
        // playlist loaded after the service has gone is dropped.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent; play treats that as invalid and uses the current track
            // or 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The cache's autoplay intent brings the manager's load intent, for a service that
            // holds no playlist or another one.
            if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
                // Example: the service holds playlist "A" and the intent brings id "B" with a load
                // intent. The manager is asked for B, and index waits in startIndex until B
                // arrives.
                requestPlaylist(playlistId, loadIntent, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The new current track is started only when previous or advance returns true.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service after killing it; only a new start intent or
        // bind brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that callbacks posted later find no service.
        instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; trackPlaylist still names the playlist
     * the track came from, so play can tell whether it belongs to the new one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The track in the player (also after stop), or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True when the current track comes from the network rather than from a file or asset.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when a track is prepared, so position and duration are known.
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty, e.g. title "" and uri "a.mp3"
        // give "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // Broadcasts the target at once instead of waiting for the next positionUpdater pass.
            sendPosition(ms);
        }
    }

    /**
     * The action strings are private, so the screens build their start intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist itself, so a replacement playlist carries its own mode; with
            // no playlist the call is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker threads after loading a playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // A new main-looper Handler per call, so the worker thread needs no looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads after expanding a playlist.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    // Unlike onPlaylistLoaded, this never starts playback; it only swaps in the
                    // newer copy.
                    service.updatePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Sends the manager's load intent; the manager hands the loaded playlist to onPlaylistLoaded,
     * which then plays trackIndex of it.
     */
    private void requestPlaylist(String playlistId, PendingIntent loadIntent, int trackIndex) {
        pendingPlaylistId = playlistId;
        startIndex = trackIndex;
        // Forced on, so the requested playlist starts playing at trackIndex once it is loaded.
        autoPlay = true;
        waitingForPlaylist = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The load intent was cancelled: waiting ends and the screens hear of it through the
            // ERROR broadcast.
            waitingForPlaylist = false;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void playlistLoaded(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The playlist counts as requested when no id was given or the ids match. Any other
        // playlist, or one arriving while nothing is awaited, only goes to updatePlaylist.
        if (waitingForPlaylist && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
            waitingForPlaylist = false;
            // If a screen has turned auto-play off since the request, the awaited playlist is
            // handled as a plain update and not played.
            if (autoPlay) {
                autoPlay = false;
                playlist = loaded;
                play(startIndex);
                // Reset after use, so a later load does not reuse the index.
                startIndex = 0;
                return;
            }
        }
        updatePlaylist(loaded);
    }

    /**
     * Takes a newer copy of the service's playlist, pointed at the track in the player. A copy
     * without that track is ignored, and so is any copy while no track is in the player.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // sameAs decides whether newPlaylist is another copy of the same playlist; the very same
        // object is skipped, since there is nothing to take over.
        if (playlist == null || newPlaylist == null || newPlaylist == playlist || !playlist.sameAs(newPlaylist)
                || currentItem == null) {
            return;
        }
        // Looks for the track by the item first, then by its URI alone.
        int index = newPlaylist.indexOf(currentItem);
        if (index == -1) {
            index = newPlaylist.indexOfUri(currentItem.uri);
        }
        if (index == -1) {
            return;
        }
        // The copy takes over the current index and playback state, so the screens read the same
        // position and state from it.
        newPlaylist.setCurrentIndex(index);
        newPlaylist.playbackState = state;
        // trackPlaylist follows only when the track was started from the old copy; a track started
        // from another playlist keeps that one.
        if (trackPlaylist == playlist) {
            trackPlaylist = newPlaylist;
        }
        playlist = newPlaylist;
    }

    /**
     * Plays the track at index. An invalid index plays the playlist's current track, or the first.
     * The track already in the player resumes or keeps playing instead of restarting.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with five tracks and current index 2, play(-1) plays track 2; if the current
        // index is invalid too, it plays track 0.
        if (!playlist.hasIndex(index)) {
            index = playlist.hasIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Index 0 is invalid too, as in an empty playlist, so nothing plays.
        if (!playlist.hasIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes instead of restarting only when the player holds a track that is not stopped,
        // from the same playlist (sameAs), and that track is the same one. resume does nothing
        // unless paused, so a playing track keeps playing.
        if (player != null && currentItem != null && item != null && state != PlaybackState.Stopped
                && trackPlaylist != null && playlist.sameAs(trackPlaylist) && item.isSameTrack(currentItem)) {
            resume();
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is always released first, so at most one MediaPlayer exists.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        trackPlaylist = playlist;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while playing with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The service listens to every player it makes; each callback ignores any player other
        // than the current one.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the item's relative uri, e.g. folder
                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing the descriptor after setDataSource returns is allowed; the player
                    // keeps its own hold on the file.
                    afd.close();
                }
            } else if (item.stream == AudioItem.StreamType.FILE) {
                player.setDataSource(item.uri);
            } else {
                // Live and remote tracks: a cached file is preferred over the network.
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Sent before prepareAsync, so the screens show the new title while it prepares.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
            broadcastManager.sendBroadcast(textIntent);
            // Must be set before prepareAsync returns control, because onPrepared starts the
            // player only while the state is still Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    /**
     * The cached file of a remote track, or null when the cache does not hold it.
     */
    private String getCachedPath(AudioItem item) {
        // LIVE items are never downloadable, so they always stream.
        if (!item.isDownloadable()) {
            return null;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The map may still list a file that has been deleted; then the URL is streamed
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Paused and Stopped are left as they are.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused track unstarted.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * An unprepared track goes back to Preparing, so onPrepared starts it when preparation
     * finishes.
     */
    private void resume() {
        if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Unlike playbackFailed, this also lets the service stop itself.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        // Removed first, so no queued pass asks a released player for its position.
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Ends in Stopped but, unlike stop, never calls stopSelf.
     */
    private void playbackFailed() {
        String title = getTrackTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_unable_to_play, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been released and replaced is dropped.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A track paused while preparing stays prepared but unstarted until resume.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When the playlist reports no next track after one ends, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            playbackFailed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist, so code that holds only the playlist sees the state.
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Always 0 from this service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);

        // Removed on every change and posted again only for Playing.
        handler.removeCallbacks(positionUpdater);
        switch (newState) {
            case Playing:
                handler.post(positionUpdater);
                // Calling startForeground again also refreshes the notification's title and
                // content intent.
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Preparing:
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Paused:
                // The notification stays, but the service may be stopped while paused.
                stopForeground(false);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
                break;
            default:
                stopForeground(true);
                // A notification left by Paused is no longer the foreground one.
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                break;
        }
    }

    /**
     * Its content intent opens the playing screen: the class named by the playlist's folder. While
     * playing, AutoPlayTrack names the current track, which keeps playing when the screen asks for
     * it.
     */
    private Notification buildNotification() {
        // The playlist the track was started from wins over the current one, so the notification
        // opens that track's screen.
        Playlist p = trackPlaylist != null ? trackPlaylist : playlist;
        PendingIntent contentIntent = null;
        if (p != null && p.folder != null) {
            Intent intent = new Intent();
            // The folder names an activity class in this package, e.g. folder "Audio565181" opens
            // the Audio565181 screen.
            intent.setClassName(this, AudioService.class.getPackage().getName() + "." + p.folder);
            intent.putExtra("fromNotification", true);
            // While paused, -1 is sent instead of an index.
            intent.putExtra("AutoPlayTrack", state == PlaybackState.Paused ? -1 : p.getCurrentIndex());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each build takes a new request code from RequestCodeSource, and FLAG_UPDATE_CURRENT
            // carries the latest extras.
            contentIntent = PendingIntent.getActivity(this, RequestCodeSource.next(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (p != null && p.title != null) {
            builder.setContentText(p.title);
        }
        return builder.build();
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
