/*
 * Toggles something on a fixed beat through a Handler bound to the looper of the thread that
 * creates the blinker.
 */
package com.garsafen.mp3.chanson;

import android.os.Handler;

/**
 * Runs a toggle every interval ms while running: task runs the toggle and posts itself again.
 */
public class TitleBlinker implements Runnable {
    public boolean running;
    public final Handler handler = new Handler();
    public final Runnable task = this;
    public long interval = 500L;
    private final Runnable toggle;

    public TitleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run() {
        toggle.run();
        // Checked after the toggle, so clearing running stops the reposting but lets an already
        // posted run toggle once more.
        if (running) {
            handler.postDelayed(task, interval);
        }
    }
}
