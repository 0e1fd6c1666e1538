package com.drateria.sdk.support.help;

import android.os.Handler;
import android.util.Log;

/**
 * Simple countdown timer
 */
public class CustomCountDownTimer {

    private static final String LOG_TAG = CustomCountDownTimer.class.getName();
    private long millis;
    private boolean isStarted;
    private long interval;
    private Handler handler;
    private Runnable counter;
    private boolean isPosted;

    public boolean isStarted() {
        return isStarted;
    }

    public CustomCountDownTimer(long millis, long interval) {
        this.millis = millis;
        this.interval = interval;
        this.isStarted = false;
        initialize();
    }

    /**
     * Stops the countdown timer
     */
    public void stop() {
        isStarted = false;
    }

    /**
     * Gets the current time after the process of subtracting
     */
    public long getCurrentTime() {
        return millis;
    }

    /**
     * Starts the countdown timer
     */
    public void start() {
        this.isStarted = true;
        if (!isPosted) {
            isPosted = true;
            handler.postDelayed(counter, interval);
        }
    }

    /**
     * Initializes the handler and schedules the countdown runnable
     */
    public void initialize() {
        // Binds to the calling thread's Looper, so construct only on a thread that has one.
        handler = new Handler();
        counter = new Runnable() {

            public void run() {

                // While stopped the chain ends and start() posts it again; it also ends once
                // millis reaches zero while started.
                if (isStarted) {
                    if (millis <= 0) {
                        Log.v(LOG_TAG, "finished");
                    } else {
                        // Clamped at zero: 1000 at interval 300 gives 700, 400, 100, 0.
                        millis = Math.max(0, millis - interval);
                        handler.postDelayed(this, interval);
                    }
                } else {
                    isPosted = false;
                }

            }
        };

        Log.v(LOG_TAG, "starting");
        // Each call starts another chain, doubling the subtraction per tick.
        isPosted = true;
        handler.postDelayed(counter, interval);
    }

}
