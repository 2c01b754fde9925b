package com.mivorio.dev614087.app1005583;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(). The audio
 * screens use it to blink the current time while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Restarts the ticks, so calling start while running does not double them.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
