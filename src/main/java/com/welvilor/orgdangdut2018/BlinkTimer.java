/*
 * Repeating main-thread timer: start posts a Runnable that runs the tick and then reposts itself
 * every 500 ms, and stop clears the running flag and removes the pending post.
 */
package com.welvilor.orgdangdut2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop; the audio screens use it to
 * blink the current time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs before the repost, so the first tick comes right after start rather
            // than 500 ms later.
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running: a second chain would flip the view back on each tick.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post ends the chain, since each run would otherwise have reposted
        // itself.
        handler.removeCallbacks(loop);
    }
}
