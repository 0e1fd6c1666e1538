/*
 * Bridges int-coded calls from the native library to a FourFUIInterface screen that is held only
 * weakly. The instruction, configuration and real-time start and stop methods post their work to
 * the main looper. The other forwarding methods call the screen directly on the calling thread.
 * When started, a TimeAnimator polls FourFUIIntegrationWrapper.getRealTimeInfo once per frame and
 * passes the converted regions to the screen. That continues until a stop request posted later
 * ends it.
 */
package com.drateria.sdk.fourf;

import android.animation.TimeAnimator;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class FourFUIWrapper {

    /**
     * Weak, so this wrapper does not keep a dismissed screen alive; each forward silently does
     * nothing once the screen has been collected.
     */
    WeakReference<FourFUIInterface> mFourFUi;
    /**
     * Created and cleared only inside runnables run on the main looper, so it needs no locking;
     * null means no real-time updates are running.
     */
    private TimeAnimator updateAnimator;

    FourFUIWrapper(FourFUIInterface mainActivity) {
        this.mFourFUi = new WeakReference<>(mainActivity);
    }


    /**
     * handleUIInstruction forwards instruction to callbackHandler
     * <p>
     * instruction is actually uiInstruction in JNI
     */
    public void handleUIInstruction(final int instruction) {
        // Posted rather than called directly, because the calling thread is not assumed to be the
        // main thread and the screen is updated there.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Looked up when the runnable runs, not when it is posted, so a screen collected
                // while the message waited is skipped.
                FourFUIInterface parent = mFourFUi.get();
                if (parent != null) {
                    parent.handleUIInstruction(FourFUIInterface.uiInstruction.resolve(instruction));
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public void handleBlockingUIInstruction(final int instruction) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                FourFUIInterface parent = mFourFUi.get();
                if (parent != null) {
                    parent.handleBlockingUIInstruction(FourFUIInterface.blockingUIInstruction.resolve(instruction));
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public void configureUI(final int mode, final int print, final float x, final float y, final float width, final float height, final boolean canSwitchHand) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // rotate the library's normalized rect into view coordinates
                float left, top, right, bottom;
                // Quarter-turn rotation: x=0.1, y=0.2, w=0.3, h=0.4 gives left 0.4, top 0.1, right
                // 0.8, bottom 0.4, so the result's width comes from h and its height from w.
                left = 1 - (y + height);
                top = x;
                right = 1 - y;
                bottom = x + width;


                RectF targetRect = new RectF(left, top, right, bottom);
                FourFUIInterface parent = mFourFUi.get();
                if (parent != null) {
                    parent.configureUI(FourFUIInterface.captureMode.resolve(mode), FourFUIInterface.printToCapture.resolve(print), targetRect, canSwitchHand);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * onProcessingStart forwards instruction to callbackHandler
     */
    public void onProcessingStart() {
        // Unlike the posted methods above, this and the following forwards run synchronously on
        // whatever thread calls them.
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onProcessingStart();
        }
    }

    /**
     * onProcessingStop forwards instruction to callbackHandler
     */
    public void onProcessingStop() {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onProcessingStop();
        }
    }

    /**
     * onTakePictureStart forwards instruction to callbackHandler
     */
    public void onTakePictureStart() {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onTakePictureStart();
        }
    }

    /**
     * onTakePictureStop forwards instruction to callbackHandler
     */
    public void onTakePictureStop() {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onTakePictureStop();
        }
    }

    /**
     * onImageAcceptance forwards instruction to callbackHandler
     */
    public void onImageAcceptance() {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onImageAcceptance();
        }
    }

    /**
     * onImageRejection forwards instruction to callbackHandler
     */
    public void onImageRejection() {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onImageRejection();
        }
    }

    /**
     * setPreviewResolution forwards instruction to callbackHandler
     */
    public void setPreviewResolution(final int width, final int height) {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.setPreviewResolution(width, height);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Real time UI updates
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Converts the library's ROI coordinates (groups of x, y, width, height) into rotated view rects.
    private void displayRealTimeInformation(float[] fingerRectangles, float assurance) {
        // When assertions are disabled, a length not divisible by 4 passes here, and the integer
        // division below drops the trailing one to three values.
        assert fingerRectangles.length % 4 == 0; // must be a multiple of 4
        RectF[] rois = new RectF[fingerRectangles.length / 4];
        for (int i = 0; i < fingerRectangles.length / 4; i++) {
            float left, top, right, bottom;
            // Same rotation as configureUI for group i at offsets 4i to 4i+3 (x, y, w, h); for
            // example [0.1, 0.2, 0.3, 0.4] gives RectF(0.4, 0.1, 0.8, 0.4).
            left = 1 - (fingerRectangles[4 * i + 1] + fingerRectangles[4 * i + 3]);
            top = fingerRectangles[4 * i];
            right = 1 - fingerRectangles[4 * i + 1];
            bottom = fingerRectangles[4 * i] + fingerRectangles[4 * i + 2];

            rois[i] = new RectF(left, top, right, bottom);
        }

        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.displayRealTimeInformation(rois, assurance);
        }
    }

    /**
     * start the ui updates using an animator
     * by calling displayRealTimeInformation
     */
    public void onRealTimeUIUpdatesStart() {
        Handler mainHandler = new Handler(Looper.getMainLooper());


        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A second start finds the animator already set and does nothing, so repeated
                // starts never run two pollers.
                if (updateAnimator == null) {
                    updateAnimator = new TimeAnimator();
                    updateAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                        @Override
                        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                            // Runs on each animation frame on the main thread; the last value is
                            // the assurance and the rest are ROI groups, so 9 values give two
                            // rects and one assurance.
                            float[] rawInfo = FourFUIIntegrationWrapper.getRealTimeInfo();
                            float[] fingerRectangles = Arrays.copyOfRange(rawInfo, 0, rawInfo.length - 1);
                            float assurance = rawInfo[rawInfo.length - 1];
                            displayRealTimeInformation(fingerRectangles, assurance);
                        }
                    });
                    updateAnimator.start();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * stop the ui updates
     * by causing animator to end
     */
    public void onRealTimeUIUpdatesStop() {
        Handler mainHandler = new Handler(Looper.getMainLooper());


        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing the field lets a later start build a fresh animator.
                if (updateAnimator != null && updateAnimator.isStarted()) {
                    updateAnimator.end();
                    updateAnimator = null;
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment Interaction Code
    ////////////////////////////////////////////////////////////////////////////////////////////////
    AspectRatioSafeFrameLayout getPreviewHolder() {
        // Returns null when the screen has been collected, so callers must handle null.
        FourFUIInterface parent = mFourFUi.get();
        return parent != null ? parent.getPreviewHolder() : null;
    }

    protected void onReady(onFourFFragmentReadyListener listener) {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.onReady(listener);
        }
    }

    protected void dismiss(FourFUIInterface.FourFFinishReason reason) {
        FourFUIInterface parent = mFourFUi.get();
        if (parent != null) {
            parent.dismiss(reason);
        }
    }

}
