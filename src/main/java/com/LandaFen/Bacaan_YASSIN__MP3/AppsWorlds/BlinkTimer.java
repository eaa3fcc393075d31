/*
 * Repeats a task on the main thread every 500 ms from start until stop. The tick runnable runs the
 * task and then posts itself again.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, for example to blink
 * the time of a paused track.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending tick first keeps repeated starts from doubling the rate. The first
        // run comes after 500 ms, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
