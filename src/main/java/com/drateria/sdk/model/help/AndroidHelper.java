package com.drateria.sdk.model.help;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Provides help for running work on Android threads.
 */
public class AndroidHelper {

    /**
     * Runs the runnable on the handler's looper and returns when it has finished. When the caller
     * is already on that looper it runs at once, as waiting there would never end.
     */
    public static void runWithHandlerAndWait(final Runnable runnable, Handler handler) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
