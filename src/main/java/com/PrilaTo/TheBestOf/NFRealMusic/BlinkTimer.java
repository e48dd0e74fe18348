/*
 * Repeats a Runnable on the main looper every 500 ms between start() and stop(), with the first
 * run one interval after start. The running flag keeps start from scheduling twice. It also lets a
 * tick that was already dequeued skip its work after stop.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). Starting a running
 * timer keeps its one schedule.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (BlinkTimer.this.running) {
                BlinkTimer.this.task.run();
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.tick, INTERVAL_MS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
