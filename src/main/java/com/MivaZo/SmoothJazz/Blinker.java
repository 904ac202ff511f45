package com.MivaZo.SmoothJazz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread. The owner posts task once and sets running;
 * stop() ends the repeats.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;
    boolean running;

    Blinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
