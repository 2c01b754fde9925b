package com.mivorio.dev614087.app1005583;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to the caller: it runs the services that the app
 * starts, binds the two bound services to the connections that ask for them, and gives the media
 * player shadow a length for every source (the device's media engine). Used by the tests and the
 * start harness only.
 */
final class AppHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private int startId;

    AppHost() {
        // A new process: the support library's broadcast manager, the cache registry and the
        // managers' playlists are JVM statics, which would otherwise carry over from earlier tests.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio565181_PlaylistManager.setCurrentPlaylist(null);
        Audio565186_PlaylistManager.setCurrentPlaylist(null);
        Audio565188_PlaylistManager.setCurrentPlaylist(null);
        Audio565191_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the playback service with several actions and the cache by class alone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bindable(AudioService.class));
        final Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                bindable(AudioCacheService.class));
    }

    private IBinder bindable(final Class<? extends Service> cls) {
        final Service service = Robolectric.buildService(cls).create().get();
        bound.put(cls, service);
        return service.onBind(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        final Service s = bound.get(cls);
        return (T) (s != null ? s : running.get(cls));
    }

    /** Starts the stand-in stream server on the port that the sample content names. */
    static StreamServer startServer() {
        final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT);
        try {
            server.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("port " + StreamServer.DEFAULT_PORT + " of the sample content", e);
        }
        return server;
    }

    /** Delivers every service start the app made and waits for the workers, at most timeoutMs. */
    void run(final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            } else if (!reapStopped()) {
                return;
            } else {
                sleep(10);
            }
        }
    }

    /** Lets the main looper's clock run on, e.g. for playback to reach the end of a track. */
    void advance(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run(5000);
    }

    private void start(final Intent intent) {
        final Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = bound.get(cls);
        // Robolectric lists a bind as a start too: the screens bind the playback service with
        // START and the cache service with no action, and start neither that way.
        if (service != null && (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"))) {
            return;
        }
        if (service == null) {
            service = running.get(cls);
        }
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            running.put(cls, service);
        }
        startId++;
        lastStartId.put(cls, startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Destroys the started services that stopped themselves; true while some still work. */
    private boolean reapStopped() {
        boolean working = false;
        for (final Iterator<Map.Entry<Class<?>, Service>> it = running.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Class<?>, Service> e = it.next();
            final int stopId = shadowOf(e.getValue()).getStopSelfId();
            final boolean stopped = stopId == lastStartId.get(e.getKey())
                    || (shadowOf(e.getValue()).isStoppedBySelf() && stopId == 0);
            if (stopped) {
                e.getValue().onDestroy();
                it.remove();
            } else if (e.getValue() instanceof IntentService) {
                working = true;
            }
        }
        return working;
    }

    private static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
