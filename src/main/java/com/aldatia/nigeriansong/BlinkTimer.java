package com.aldatia.nigeriansong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #intervalMillis} on the main thread while {@link #running} is set.
 * The owner starts it by posting {@link #runnable} and stops it by removing that callback.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
