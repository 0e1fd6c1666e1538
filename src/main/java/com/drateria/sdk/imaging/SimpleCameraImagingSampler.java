/*
 * Wraps the legacy android.hardware.Camera in a SurfaceView so it can serve as a biometric
 * sampler. It streams preview frames and captures still pictures, each delivered as an
 * ImageHolder. Surface callbacks drive the camera: creation opens it, snapshots and edits its
 * parameters, and attaches it to the holder, while surface changes restart the preview. Preview
 * frames arrive one per request, because a single buffer is queued and onPreviewFrame hands the
 * frame to the normal or the detailed listener. Detailed requests on the back camera focus on the
 * given regions, retry autofocus with growing delays and then take a JPEG picture; on the front
 * camera they take the next preview frame instead. mCamera is shared across callback threads:
 * stopCameraPreview swaps it to null under a class lock, and mCameraParameters is a local copy
 * that takes effect only through setParameters.
 */
package com.drateria.sdk.imaging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drateria.sdk.imagingcore.CameraLayoutDecorator;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.help.CameraHelper;
import com.drateria.sdk.imagingcore.help.DisplayHelper;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple imaging sampler for Camera API v1.
 */
public final class SimpleCameraImagingSampler extends SurfaceView implements IBiometricSampler<ImageHolder, RectF[]>,
        SurfaceHolder.Callback, ISamplingMessageListener, Camera.PreviewCallback {

    /**
     * Rotations are in degrees; MAX_ROTATION is used to take the complement of the front sensor
     * orientation modulo 360.
     */
    public static final int NO_ROTATION = 0;
    public static final int MAX_ROTATION = 360;

    private static final String LOG_TAG = SimpleCameraImagingSampler.class.getName();
    /**
     * Applied in configurePictureSettings through Camera.Parameters.setJpegQuality, which takes a
     * value from 1 to 100.
     */
    private static final int DEFAULT_JPEG_QUALITY = 90;
    /**
     * Extra setupCamera attempts after an IOException, each made after OPEN_CAMERA_RETRY_DELAY_MS.
     * The same delay is used before reconnecting an evicted camera.
     */
    private static final int OPEN_CAMERA_RETRIES_COUNT = 3;
    private static final long OPEN_CAMERA_RETRY_DELAY_MS = 250L;
    /**
     * Retries of Camera.open for one camera id, with a fixed 200 ms sleep between them; a value of
     * 3 allows up to four open attempts.
     */
    private static final int DEFAULT_OPEN_RETRIES = 3;
    /**
     * These match the Camera.ErrorCallback codes for an evicted camera and a dead camera server,
     * as compared in the error callback.
     */
    private static final int CAMERA_ERROR_EVICTED = 2;
    private static final int CAMERA_ERROR_SERVER_DIED = 100;
    /**
     * Facing value from the policy, compared with CameraInfo.facing; the index of the camera
     * actually opened is kept in mCameraId.
     */
    private final int mWhichCamera;

    private final boolean mTorchBatterySaving;
    /**
     * Autofocus retry settings for handleTakePicture: total attempts, first delay in ms, and a
     * multiplier applied per retry. Example: 3, 500, 2 gives an attempt, a 500 ms wait, a second
     * attempt, a 1000 ms wait, a final attempt, then an error.
     */
    private final int mMaxRetries;
    private final long mRetryDelay;
    private final float mRetryFactor;

    private final FrameLayout mDisplayLayout;
    private final boolean mUseTorch;
    private final boolean mHasAutoFocus;
    /**
     * Volatile because surface callbacks write it while the camera error callback reads it to
     * decide whether to reopen.
     */
    private volatile SurfaceHolder mHolder;
    /**
     * Null means no open camera; stopCameraPreview clears it before the old instance is released,
     * and openCamera replaces it.
     */
    private volatile Camera mCamera;
    /**
     * Reused scratch object, filled by Camera.getCameraInfo in openCamera and attachCamera.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mCameraId;
    /**
     * mCameraRotation is the display orientation given to the camera; mCameraSourceRotation is
     * stamped on every sample and is only recomputed in the non-landscape branch of attachCamera.
     */
    private int mCameraRotation = NO_ROTATION;
    private int mCameraSourceRotation = NO_ROTATION;

    /**
     * Size in bytes of one NV21 preview frame, computed in configurePreviewSettings and reset to 0
     * when the surface is destroyed.
     */
    private int mBufferSize = 0;
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;
    private ISampleAvailableListener<ImageHolder> mSampleAvailableListener;
    private IDetailedSampleAvailableListener<ImageHolder> mDetailedSamplingListener;
    /**
     * Overlay added above the preview in init and passed to the camera policy when the shutter
     * fires.
     */
    private ImageView ivFlashAnimation;
    /**
     * The only buffer queued to the camera; each request re-queues it, so at most one preview
     * frame is produced per request.
     */
    private byte[] mBufferRgb;
    private Context mContext;
    private float mSensedLux = -1;
    private boolean mUseFlash = false;
    private boolean mIsRightHand = false;
    /**
     * One-shot flag set by front-camera detailed requests, so the next preview frame goes to the
     * detailed listener instead of the normal one.
     */
    private volatile boolean mRedirectPreview = false;
    public static RectF focus_area_debug = null;
    /**
     * Lets beginSampling run only once per sampling run; endSampling sets it back to true when it
     * turns the torch off, so the torch is restored on the next request.
     */
    private volatile boolean firstCall = true;
    /**
     * Decorators are called around drawing, on camera ready, and around attach and detach;
     * failures in drawing and in onCameraReady are logged and skipped.
     */
    private List<CameraLayoutDecorator> mCameraLayoutDecorators = new ArrayList<>();
    /**
     * Snapshot taken right after opening; edits reach the device only when mCamera.setParameters
     * is called.
     */
    private Camera.Parameters mCameraParameters;
    private CameraSamplingPolicy mCameraPolicy;
    private ISamplerErrorListener mErrorListener;
    /**
     * Allows one initial autofocus pass per instance; nothing sets it back to true.
     */
    private volatile boolean performInitialAutofocus = true;

    /**
     * Creates a new camera sampler.
     *
     * @param context    the current context.
     * @param cameraLayout the layout in which to place the camera preview.
     * @param policy the sampling policy.
     */
    public SimpleCameraImagingSampler(Context context, FrameLayout cameraLayout, CameraSamplingPolicy policy) {
        super(context);
        Log.d("CAM", "Camera 1 Image Sampler");
        mContext = context;
        mDisplayLayout = cameraLayout;
        ivFlashAnimation = new ImageView(context);
        ivFlashAnimation.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // mHolder is still null here, so nothing is removed; the view's own holder is stored and
        // then registered so surface callbacks reach this instance.
        setHolder(getHolder());
        mHolder.addCallback(this);

        mWhichCamera = policy.selectCamera();
        mCameraPolicy = policy;
        boolean useTorch = policy.useTorch();
        boolean useFlash = policy.useFlash();
        mTorchBatterySaving = policy.torchModeBatterySaving();
        // Torch, flash and autofocus are enabled only for the back camera, and flash and autofocus
        // also need the device feature, so a front camera never uses any of them.
        mUseTorch = mWhichCamera ==
                Camera.CameraInfo.CAMERA_FACING_BACK ?
                useTorch : false;
        mUseFlash = useFlash && mWhichCamera ==
                Camera.CameraInfo.CAMERA_FACING_BACK &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        mHasAutoFocus = mWhichCamera ==
                Camera.CameraInfo.CAMERA_FACING_BACK &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // Read once here; handleTakePicture starts every detailed request with these values.
        mMaxRetries = policy.autofocusMaxRetriesCount();
        mRetryDelay = policy.autofocusRetryDelay();
        mRetryFactor = policy.autofocusRetryDelayFactor();
    }

    /**
     * A decorator added after init misses the attach hooks, and one added after the camera is set
     * up misses onCameraReady.
     */
    public void addDecorator(CameraLayoutDecorator cameraLayoutDecorator) {
        this.mCameraLayoutDecorators.add(cameraLayoutDecorator);
    }

    public void addDecorators(List<CameraLayoutDecorator> cameraLayoutDecorators) {
        this.mCameraLayoutDecorators.addAll(cameraLayoutDecorators);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Decorators run only while a preview size is known: it is set by configureOutputSizes and
        // cleared in surfaceDestroyed. If any decorator reports that it changed the canvas state,
        // the canvas is restored to the count saved before the loop, so the superclass drawing is
        // unaffected.
        if (mCameraLayoutDecorators != null && mPreviewSize != null) {
            int saveCount = canvas.save();
            boolean saved = false;
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    // The call comes before "|| saved" so that short-circuiting never skips a
                    // decorator after an earlier one has returned true.
                    saved = decorator.decorate(canvas, mPreviewSize.width, mPreviewSize.height) || saved;
                } catch (Throwable th) {
                    Log.e(LOG_TAG, "Bogus decorator " + th);
                }
            }
            if (saved && saveCount >= 1) {
                canvas.restoreToCount(saveCount);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void sampleDim() {

    }

    @Override
    public void setIsRightHand(boolean isRightHand) {
        mIsRightHand = isRightHand;
    }

    /**
     * Listener method called when the underlying SurfaceView has been created and the camera preview can start.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // setupCamera runs synchronously, so its retry sleeps block the thread that delivers this
        // callback.
        Log.d(LOG_TAG, "surfaceCreated" + ' ' + Thread.currentThread().getName());
        setHolder(surfaceHolder);
        setupCamera(OPEN_CAMERA_RETRIES_COUNT, OPEN_CAMERA_RETRY_DELAY_MS);
    }

    /**
     * Opens the camera, snapshots its parameters, chooses sizes and applies them, attaches the
     * camera to the holder, then gives decorators the horizontal view angle. The preview itself is
     * not started here. Only attachCamera declares IOException in this block. A SecurityException
     * cause is reported without retrying; other failures retry recursively, so a value of 3 allows
     * four tries, 250 ms apart, each reopening the camera.
     */
    private void setupCamera(int retriesLeft, long retryDelay) {
        try {
            openCamera();
            // openCamera has already reported ERROR_SENSOR_NOT_FOUND in this case.
            if (mCamera == null) {
                return;
            }
            storeCameraParams();
            handlePreviewScaling();

            if (mCamera != null && mHolder != null) {
                attachCamera();
            }

            if (mCameraLayoutDecorators != null) {
                for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                    try {
                        decorator.onCameraReady((float) CameraHelper.getCurrentHorizontalViewAngle(mCamera));
                    } catch (Throwable th) {
                        Log.e(LOG_TAG, "Bogus decorator " + th);
                    }
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            if (ioex.getCause() instanceof SecurityException){
                Log.w(LOG_TAG, "Camera permissions not granted");
                mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
            } else if (retriesLeft > 0) {
                Log.w(LOG_TAG, "Camera initialization failed. Retrying after " + retryDelay + "ms; " +
                                "retriesLeft:" + retriesLeft);
                try {
                    Thread.sleep(retryDelay);
                    setupCamera(retriesLeft - 1, retryDelay);
                } catch (InterruptedException iex) {
                    mErrorListener.onError(ERROR_INTERRUPTED);
                }
            } else {
                mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
            }
        }
    }

    private void storeCameraParams() {
        if (mCamera != null) {
            // save those camera's parameters
            mCameraParameters = mCamera.getParameters();
        }
    }

    /**
     * Reattaches the camera to the changed surface and restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // Re-attaching recomputes the display and sample rotation for the current configuration.
        // Starting the preview is left to this callback, which the surface sends after it is
        // created.
        Log.d(LOG_TAG, "surfaceChanged width: " + w + " height:" + h + " format: " + format + " thread" +
                Thread.currentThread().getName());
        setHolder(surfaceHolder);
        try {
            if (mCamera != null && mHolder != null) {
                attachCamera();
                mCamera.startPreview();
            }
        } catch (IOException e) {
            // A failure of setPreviewDisplay here is reported directly, with no retry.
            mErrorListener.onError(ERROR_SENSOR_NOT_FOUND);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is released asynchronously and the size state is cleared, so dispatchDraw
        // stops decorating and the next surfaceCreated computes everything again. With mHolder
        // null, a later server-died error reports ERROR_SENSOR_DIED instead of reopening.
        Log.d(LOG_TAG, "surfaceDestroyed" + ' ' + Thread.currentThread().getName());
        stopCameraPreview();
        mCameraRotation = NO_ROTATION;
        mPreviewSize = null;
        mBufferSize = 0;
        mHolder = null;

    }

    /**
     * Attempts to open a camera facing the selected direction.
     */
    private void openCamera() {
        // Scans the cameras and stops at the first one facing mWhichCamera that opens. A failing
        // candidate reports ERROR_SENSOR_NOT_FOUND and the scan continues, so two back cameras
        // whose first fails still end with the second opened. A final report follows if no camera
        // opened.
        Log.d(LOG_TAG, "openCamera" + ' ' + Thread.currentThread().getName());
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if (mCameraInfo.facing == mWhichCamera) {
                try {
                    openCamera(i, DEFAULT_OPEN_RETRIES);
                    break;
                } catch (Throwable th) {
                    Log.d(LOG_TAG, "Exception opening camera", th);
                    mErrorListener.onError(ERROR_SENSOR_NOT_FOUND);
                }
            }
        }

        if (mCamera == null) {
            mErrorListener.onError(ERROR_SENSOR_NOT_FOUND);
        }
    }

    /**
     * Any throwable from opening or from the callback setup leads to a 200 ms sleep and a
     * recursive call, until retriesLeft reaches zero and a BiometricsException with code 1011 is
     * thrown. An interrupt during the sleep also ends the retries with that code.
     */
    private void openCamera(final int cameraId, int retriesLeft) throws BiometricsException {
        try {
            mCamera = Camera.open(cameraId);
            mCameraId = cameraId;
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    // Errors from an instance that is no longer mCamera, because it was swapped
                    // out or replaced, only detach the callback.
                    if (camera == mCamera) {
                        // An evicted camera is reconnected on the same instance after the retry
                        // delay; if reconnect fails, ERROR_SENSOR_LOST is reported and this
                        // callback stops listening.
                        if (error == CAMERA_ERROR_EVICTED) {
                            Log.w(LOG_TAG,
                                    "Camera disconnected. Attempting to reclaim in " + OPEN_CAMERA_RETRY_DELAY_MS +
                                            "ms.");
                            try {
                                Thread.sleep(OPEN_CAMERA_RETRY_DELAY_MS);
                            } catch (InterruptedException iex) {
                                iex.printStackTrace();
                            }
                            try {
                                camera.reconnect();
                            } catch (IOException ioex) {
                                mErrorListener.onError(ERROR_SENSOR_LOST);
                                camera.setErrorCallback(null);
                            }
                        } else if (error == CAMERA_ERROR_SERVER_DIED) {
                            // the camera subsystem has failed (maybe it crashed)
                            if (mCamera != null) {
                                // The dead instance is released, then setupCamera reopens and
                                // assigns a new mCamera if a surface still exists, so any later
                                // errors from the old instance fall into the stale-instance
                                // branch.
                                mCamera.stopPreview();
                                mCamera.release();
                                if (mHolder != null) {
                                    setupCamera(OPEN_CAMERA_RETRIES_COUNT, OPEN_CAMERA_RETRY_DELAY_MS);
                                } else {
                                    mErrorListener.onError(ERROR_SENSOR_DIED);
                                    camera.setErrorCallback(null);
                                }
                            } else {
                                mErrorListener.onError(ERROR_SENSOR_DIED);
                            }
                        } else {
                            // Any other error code is treated as fatal: it is reported and the
                            // callback is detached.
                            mErrorListener.onError(ERROR_SENSOR_DIED);
                            camera.setErrorCallback(null);
                        }
                    } else {
                        Log.w(LOG_TAG, "an old camera instance called the error callback!");
                        camera.setErrorCallback(null);
                    }
                }
            });
        } catch (Throwable th) {
            if (retriesLeft > 0) {
                try {
                    Thread.sleep(200L);
                    retriesLeft--;
                    openCamera(cameraId, retriesLeft);
                } catch (InterruptedException iex) {
                    throw new BiometricsException("Aborting due to thread interruption", th, 1011);
                }
            } else {
                throw new BiometricsException("Open camera retries exceeded", th, 1011);
            }
        }
    }

    /**
     * Attaches the open camera to the current holder with a buffered preview callback and sets the
     * display orientation. Example: a back sensor at 90 gives display rotation 90, while a front
     * sensor at 270 gives (360 - 270) % 360 = 90. In landscape the display orientation is 0 and
     * the sample rotation keeps its previous value.
     */
    private void attachCamera() throws IOException {
        Log.d(LOG_TAG, "attachCamera" + ' ' + Thread.currentThread().getName());
        if (mHolder != null) {
            mHolder.addCallback(this);
            if (mCamera != null) {
                Camera.getCameraInfo(mCameraId, mCameraInfo);
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // With a buffered callback, frames are delivered only into buffers queued by
                // addCallbackBuffer, which is what makes pushBuffer the frame trigger.
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.setPreviewDisplay(mHolder);

                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mCameraSourceRotation =
                            CameraHelper.getJPEGOrientation(DisplayHelper.getDisplayRotation(mContext),
                                    mCameraInfo.orientation);
                    mCameraRotation = mCameraInfo.orientation;
                    // For the front camera, the display rotation is the complement of the sensor
                    // orientation. For example, a sensor orientation of 270 gives a display
                    // rotation of 90.
                    if (mWhichCamera == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        mCameraRotation = (MAX_ROTATION - mCameraInfo.orientation) % MAX_ROTATION;
                    }
                    mCamera.setDisplayOrientation(mCameraRotation);
                } else {
                    mCamera.setDisplayOrientation(0);
                }
            }
        }
    }

    /**
     * Chooses the output sizes and applies the preview and picture settings to the camera.
     */
    private void handlePreviewScaling() {
        // configureOutputSizes must run first, because the preview and picture settings read the
        // sizes it chooses. All edits go to the snapshot taken in storeCameraParams and are pushed
        // to the device in a single setParameters call at the end.
        DisplayMetrics displayMetrics = DisplayHelper.getDisplayMetrics(mContext);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (mWhichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
            configureOutputSizes(720, 1280);
        } else {
            configureOutputSizes(width, height);
        }
        configurePreviewSettings();
        configurePictureSettings();
        mCamera.setParameters(mCameraParameters);
    }

    /**
     * Switches to FOCUS_MODE_AUTO when it is supported and not already set, then applies torch or
     * flash. setParameters is called only if one of these actually changed something. The initial
     * autofocus result is only logged.
     */
    private void beginSampling() {
        Log.d(LOG_TAG, "beginSampling");

        boolean applyParams = false;
        if (isUsingAutofocus() && mCameraParameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_AUTO) && !Camera.Parameters.FOCUS_MODE_AUTO.equals(
                mCameraParameters.getFocusMode())) {
            mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            applyParams = true;
        }
        // setupTorchOrFlash is placed first so it still runs when the focus mode has already
        // changed.
        applyParams = setupTorchOrFlash() || applyParams;

        if (applyParams) {
            mCamera.setParameters(mCameraParameters);
            Log.d(LOG_TAG, "beginSampling applying changed parameters");
        }

        if (performInitialAutofocus && isUsingAutofocus()) {
            performInitialAutofocus = false;
            Log.d(LOG_TAG, "Performing initial autofocus");
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(LOG_TAG, "Initial autofocus complete. Successfully? " + success);
                }
            });
        }
    }

    /**
     * In battery-saving torch mode, turns an active torch off after a picture and sets firstCall
     * back to true, so the next requestSample turns it on again through beginSampling.
     */
    private void endSampling() {
        Log.d(LOG_TAG, "endSampling");
        if (mUseTorch) {
            if (mTorchBatterySaving) {
                List<String> supportedFlashModes = mCameraParameters.getSupportedFlashModes();
                if (supportedFlashModes != null &&
                        supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (mCameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(mCameraParameters);
                        firstCall = true;
                        Log.d(LOG_TAG, "endSampling toggling endSampling flag to true");
                    }
                }
            }
        }
    }

    /**
     * The swap is done under a class-level lock so that only one caller takes the instance.
     * Callbacks are cleared at once, so no further frames or errors reach this view; stopPreview
     * and release then run in a runnable posted to the view. Each step's throwable is logged and
     * ignored.
     */
    private void stopCameraPreview() {
        Log.d(LOG_TAG, "stopCameraPreview" + ' ' + Thread.currentThread().getName());
        if (mCamera != null) {
            Camera camera;
            // Swap out the camera instance, then stop the preview and release it in a posted runnable
            synchronized (SimpleCameraImagingSampler.class) {
                camera = mCamera;
                mCamera = null;
            }

            if (camera != null) {
                camera.setErrorCallback(null);
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                final Camera cameraF = camera;
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long start = System.currentTimeMillis();
                            cameraF.stopPreview();
                            try {
                                cameraF.release();
                            } catch (Throwable ignored) {
                                Log.d(LOG_TAG, "Release camera ignored throwable: ", ignored);
                            }
                            long end = System.currentTimeMillis();
                            Log.d(LOG_TAG, "stopCameraPreview took " + (end - start) + "ms");
                        } catch (Throwable ignored) {
                            Log.d(LOG_TAG, "Stop camera ignored throwable: ", ignored);
                        }
                    }
                });
            }
        }
    }

    //////////////////ISampler Implementation methods go below//////////////////////
    @Override
    public void init(ISamplerErrorListener listener) {
        // The error listener must be set here, before the surface callbacks that may report
        // errors. The buffer is allocated only if none exists; configurePreviewSettings later
        // replaces it with one sized to a frame.
        mErrorListener = listener;
        if (mBufferRgb == null) {
            mBufferRgb = new byte[mBufferSize];
        }
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.preAttachView();
            }
        }
        // Adding the view lets the surface be created, which starts camera setup; the decorator
        // hooks bracket this step.
        mDisplayLayout.addView(this);
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.postAttachView();
            }
        }
        //always add flash view
        mDisplayLayout.addView(ivFlashAnimation);
    }

    @Override
    public void uninit() {
        // Mirrors init in reverse order, then stops and releases the camera after both views have
        // been removed.
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.preDetachView();
            }
        }
        mDisplayLayout.removeView(this);
        mDisplayLayout.removeView(ivFlashAnimation);
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.postDetachView();
            }
        }
        stopCameraPreview();
    }

    @Override
    public void startSampling(ISamplingReadyListener<ImageHolder> readyListener) {
        // The request object is handed over at once. Each requestSample replaces the listener,
        // runs beginSampling on the first request of a run, and queues the buffer so that one
        // preview frame reaches onPreviewFrame. Callers therefore request again for every frame.
        readyListener.onSamplingReady(new ISampleRequest<ImageHolder>() {
            @Override
            public void requestSample(ISampleAvailableListener<ImageHolder> sampleListener) {
                mSampleAvailableListener = sampleListener;
                if (firstCall) {
                    firstCall = false;
                    SimpleCameraImagingSampler.this.beginSampling();
                }
                SimpleCameraImagingSampler.this.pushBuffer();
            }
        });
    }

    @Override
    public void startDetailedSampling(IDetailedSamplingReadyListener<ImageHolder, RectF[]> readyListener) {
        // Each request object accepts a single requestSample; a second call throws. If the camera
        // is not open, only the error is reported and readyListener is never called.
        Log.d(LOG_TAG, "Start detailed sampling");
        if (mCamera != null) {
            readyListener.onSamplingReady(new IDetailedSampleRequest<ImageHolder, RectF[]>() {
                private volatile boolean firstTime = true;

                @Override
                public void requestSample(final RectF[] easyFinger,
                                          IDetailedSampleAvailableListener<ImageHolder> detailedSampleAvailableListener) {
                    if (firstTime) {
                        firstTime = false;
                        mDetailedSamplingListener = detailedSampleAvailableListener;
                        SimpleCameraImagingSampler.this.handleTakePicture(easyFinger, mMaxRetries, mRetryDelay);
                    } else {
                        throw new IllegalStateException("Can only request one picture at a time.");
                    }
                }
            });
        } else {
            mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
        }
    }
    //////////////////ISampler Implementation methods go above//////////////////////

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // The bytes are the buffer queued by pushBuffer, so the next request lets the camera
        // overwrite a frame already handed out. The width and height are those of the current
        // preview size.
        ImageHolder imageHolder = new ImageHolder.Builder()
                .data(bytes)
                .lux(CameraHelper.detectLux(mSensedLux))
                .format(0)
                .rotation(mCameraSourceRotation)
                .width(mPreviewSize.width)
                .height(mPreviewSize.height)
                .horzFov((float) CameraHelper.getCurrentHorizontalViewAngle(camera))
                .build();
            // The redirect flag is consumed by a single frame, which goes to the detailed
            // listener; all later frames go to the normal listener.
            if (mRedirectPreview) {
                mRedirectPreview = false;
                mDetailedSamplingListener.onSampleAvailable(imageHolder);
            } else {
                mSampleAvailableListener.onSampleAvailable(imageHolder);
            }
    }

    /**
     * On a back camera with autofocus, any running focus is cancelled, the regions and the flash
     * are applied, and autofocus then leads to a picture or to a delayed retry with the delay
     * multiplied by mRetryFactor. Without autofocus, the picture is taken at once. The front
     * camera instead redirects the next preview frame to the detailed listener.
     */
    private void handleTakePicture(final RectF[] easyFinger, final int retriesLeft, final long retryDelay) {
        Log.d(LOG_TAG, "handleTakePicture()");
        if (mCamera != null) {
            if (mWhichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (isUsingAutofocus()) {
                    try {
                        mCamera.cancelAutoFocus();
                    } catch (Throwable ignored){
                        ignored.printStackTrace();
                    }
                    Log.d(LOG_TAG, "Applying ROIs");
                    // The non-short-circuit "|" makes sure setupFlash runs even when the focus
                    // areas changed.
                    if (CameraHelper.setFocusAndMeteringArea(mCameraParameters, easyFinger, mCameraSourceRotation) |
                            setupFlash()) {
                        // setParameters is called only when the edited parameters differ from
                        // what the camera holds.
                        if (!mCamera.getParameters().flatten().equals(mCameraParameters.flatten())) {
                            mCamera.setParameters(mCameraParameters);
                            Log.d(LOG_TAG, "takePicture changed camera parameters");
                        }
                    }
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        private volatile boolean firstTime = true;

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // Repeat callbacks for the same autofocus request are ignored, so each
                            // attempt takes at most one picture or schedules at most one retry.
                            if (firstTime) {
                                firstTime = false;
                                Log.d(LOG_TAG, "Autofocus success ? " + success);
                                if (success) {
                                    takePicture();
                                } else if (retriesLeft > 1) {
                                    // postDelayed returns false when the runnable cannot be
                                    // queued, and in that case the retry runs at once, without the
                                    // delay.
                                    if (!postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w(LOG_TAG, "Failed auto-focus, retrying...");
                                            handleTakePicture(easyFinger, retriesLeft - 1, (long) (retryDelay *
                                                    mRetryFactor));
                                        }
                                    }, retryDelay)) {
                                        handleTakePicture(easyFinger, retriesLeft - 1, (long) (retryDelay *
                                                mRetryFactor));
                                    }
                                } else {
                                    mErrorListener.onError(ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE);
                                }
                            } else {
                                Log.w(LOG_TAG, "Bogus devicius!");
                            }
                        }
                    });
                } else {
                    Log.w(LOG_TAG, "Manual focus mode!!");
                    takePicture();
                }
            } else {
                mRedirectPreview = true;
                pushBuffer();
            }

        } else {
            throw new IllegalStateException("Camera not started.");
        }
    }

    /**
     * Turns flash ON only if it was requested and the device supports it, and reports whether the
     * mode changed.
     */
    private boolean setupFlash() {
        boolean changedFlash = false;
        List<String> supportedFlashModes = mCameraParameters.getSupportedFlashModes();
        if (mUseFlash && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            if (!mCameraParameters.getFlashMode().equals
                    (Camera.Parameters.FLASH_MODE_ON)) {
                mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                changedFlash = true;
                Log.d(LOG_TAG, "Setting flash mode ON");
            }
        }
        return changedFlash;
    }

    /**
     * Prefers the torch. When the torch is off in the policy, unsupported or already active, the
     * else branch defers to setupFlash. Without any supported flash modes it reports no change.
     */
    private boolean setupTorchOrFlash() {
        List<String> supportedFlashModes = mCameraParameters.getSupportedFlashModes();
        boolean changedFlash = false;
        if (supportedFlashModes != null) {
            if (mUseTorch && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                    && !mCameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                changedFlash = true;
                Log.d(LOG_TAG, "Setting flash mode TORCH");
            } else {
                return setupFlash();
            }
        }

        return changedFlash;
    }

    /**
     * Needs both the autofocus feature from construction and a current focus mode that
     * CameraHelper does not treat as fixed.
     */
    private boolean isUsingAutofocus() {
        return mHasAutoFocus && !CameraHelper.isFixedFocusMode(mCamera);
    }

    /**
     * The shutter callback applies the camera policy to the overlay, and no raw callback is given.
     * The JPEG callback restarts the preview, which taking a picture stops, and ends sampling
     * before giving the bytes, sized by mPictureSize, to the detailed listener.
     */
    private void takePicture() {
        Log.d(LOG_TAG, "takePicture() " + mCameraParameters.flatten());
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                CameraHelper.enforceCameraPolicy(mContext,  mCameraPolicy, ivFlashAnimation);
            }
        }
                , null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera pictureCamera) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                            endSampling();
                        }
                        mDetailedSamplingListener.onSampleAvailable(new ImageHolder.Builder()
                                .data(bytes)
                                .lux(CameraHelper.detectLux(mSensedLux))
                                .format(3)
                                .rotation(mCameraSourceRotation)
                                .width(mPictureSize.width)
                                .height(mPictureSize.height)
                                .horzFov((float) CameraHelper.getCurrentHorizontalViewAngle(pictureCamera))
                                .build());
                    }
                });
    }

    /**
     * Does nothing once the camera is closed, so a request after stopping produces no frame.
     */
    private void pushBuffer() {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(mBufferRgb);
        }
    }

    /**
     * Preview and picture sizes are chosen with the same aspect ratio. If no preview size matches,
     * the preview falls back to the largest supported size by area, computed as a long to avoid
     * int overflow: for 1920x1080 against 1280x720, 2073600 - 921600 is positive, so the first
     * wins. The picture size is used exactly as returned.
     */
    private void configureOutputSizes(int maxWidth, int maxHeight) {
        //Choose output sizes
        Pair<Camera.Size, Camera.Size> optimalSizes =
                CameraHelper.detectBestPreviewAndFullSizesWithSameAspectRatio(
                        mCameraParameters.getSupportedPreviewSizes(), mCameraParameters.getSupportedPictureSizes());

        mPreviewSize = optimalSizes.first;

        if (mPreviewSize == null){
            mPreviewSize = Collections.max(mCameraParameters.getSupportedPreviewSizes(), new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size size, Camera.Size t1) {
                    return Long.signum((long) size.width * size.height -
                            (long) t1.width * t1.height);
                }
            });
        }

        Log.w(LOG_TAG, "Detected optimalPreviewSize: W " + mPreviewSize.width + " x H "
                + mPreviewSize.height);
        mPictureSize = optimalSizes.second;
        Log.w(LOG_TAG, "optimalPictureSize: W " + mPictureSize.width + " x H "
                + mPictureSize.height);
    }

    /**
     * Method for configuring preview output settings such as pixel format, resolution, etc.
     * The preview uses format NV21 and the buffer is sized to match the preview resolution.
     */
    protected void configurePreviewSettings() {
        // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 921600 * 12 / 8 = 1382400
        // bytes. The buffer is reallocated each time the camera is configured.
        mCameraParameters.setPreviewFormat(ImageFormat.NV21);
        mCameraParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        mBufferSize = (int) (mPreviewSize.height * mPreviewSize.width * (ImageFormat.getBitsPerPixel(
                mCameraParameters.getPreviewFormat()) / 8.0));
        mBufferRgb = new byte[mBufferSize];
    }

    /**
     * Method used to configure the picture output settings.
     */
    protected void configurePictureSettings() {
        mCameraParameters.setJpegQuality(DEFAULT_JPEG_QUALITY);
        mCameraParameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        // Sets the rotation recorded for captured JPEGs, as computed by CameraHelper from the
        // sensor info and the context.
        mCameraParameters.setRotation(CameraHelper.get4FCameraOrientation(mCameraInfo, getContext()));
    }

    /**
     * Removes this callback from the previous holder and stores the new one.
     *
     * @param newHolder the holder to use, or null
     */
    private void setHolder(SurfaceHolder newHolder) {
        // Removing this callback from the old holder keeps a replaced holder from delivering
        // further surface events to this view.
        if (mHolder != null){
            mHolder.removeCallback(this);
        }
        mHolder = newHolder;
    }
}
