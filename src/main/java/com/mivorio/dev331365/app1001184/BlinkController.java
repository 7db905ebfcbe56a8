package com.mivorio.dev331365.app1001184;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second, from start() until stop(). The pages blink
 * the current time with it while playback is paused. start() while running changes nothing.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
