/*
 * Measures elapsed time from a System.nanoTime() start mark kept in one volatile field, where zero
 * means stopped. start and restart both reset the mark, and stop clears it.
 */
package com.drateria.sdk.core.time;

public class SimpleChronometer {

    private volatile long startNanos = 0L;

    public boolean isRunning() {
        if (startNanos > 0) {
            return true;
        } else
            return false;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void restart() {
        start();
    }

    public long getElapsedMillis() {

        if (startNanos > 0) {
            long deltaNanos = System.nanoTime() - startNanos;
            // Integer division truncates, so 1,999,999 ns gives 1 ms.
            return deltaNanos / 1000000;
        } else {
            return 0;
        }
    }

    public long getElapsedNanos() {
        if (startNanos > 0) {
            return System.nanoTime() - startNanos;
        } else {
            return 0;
        }
    }

    public void stop() {
        startNanos = 0L;
    }

    public long getStartTime() {
        return startNanos;
    }
}
