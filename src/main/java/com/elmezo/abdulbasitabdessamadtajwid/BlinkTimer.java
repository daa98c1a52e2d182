/*
 * Repeats a task on the main looper at a fixed interval by having one Runnable post itself again
 * after each run. The running flag, set by start and cleared by stop, is shared with that Runnable
 * and decides whether a further run is posted.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #INTERVAL_MS} milliseconds between start() and
 * stop(). The first run comes one interval after start().
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Plain field, written by start and stop and read by tick, all through the main-looper
     * handler.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            // The task may have called stop().
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while the timer is already running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Only this one tick chain exists; the early return above keeps a second start from adding
        // a parallel chain that would double the rate.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        // Dropping the pending tick matters when stop is followed soon by start: otherwise the old
        // tick would find running true again and, with the new post, two chains would run.
        handler.removeCallbacks(tick);
    }
}
