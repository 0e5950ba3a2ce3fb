package com.albelia.ringtonesminionoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks. Calling it again while running does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /**
     * Removes pending ticks. Safe when not started.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
