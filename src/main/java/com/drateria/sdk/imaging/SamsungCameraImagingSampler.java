/*
 * Shows a camera preview inside a supplied FrameLayout and turns camera output into ImageHolder
 * samples for biometric capture. The constructor reads a CameraSamplingPolicy; init attaches the
 * view, and the surface callbacks then open the camera, choose preview and picture sizes, attach
 * the holder and start the preview. Continuous sampling is pull-based: each requestSample on the
 * object from startSampling stores the listener and queues the one callback buffer, and
 * onPreviewFrame hands the filled frame back. A detailed sample is taken at most once per
 * startDetailedSampling call. On the back camera it is an autofocused JPEG delivered from the
 * picture callback; on the front camera the next preview frame is redirected through
 * mRedirectPreview. The volatile mCamera, the firstCall flag (reset by endSampling) and the single
 * shared buffer tie these paths together.
 */
package com.drateria.sdk.imaging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drateria.sdk.imagingcore.CameraLayoutDecorator;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.help.AnimationHelper;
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
 * Camera based implementation of IBiometricSampler providing preview frames
 * and detailed (full picture) samples.
 */
public final class SamsungCameraImagingSampler extends SurfaceView implements IBiometricSampler<ImageHolder, RectF[]>, ISamplingMessageListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Rotations are in degrees; MAX_ROTATION is the modulus used when mirroring the front camera's
     * sensor orientation in attachCamera.
     */
    public static final int NO_ROTATION = 0;
    public static final int MAX_ROTATION = 360;
    private static final String
            LOG_TAG = SamsungCameraImagingSampler.class.getName();
    /**
     * configurePictureSettings applies this quality each time the camera is configured.
     */
    private static final int DEFAULT_JPEG_QUALITY = 90;
    /**
     * Facing value chosen by the policy; openCamera matches it against CameraInfo.facing, and the
     * back/front comparisons throughout pick which capture path runs.
     */
    private final int whichCamera;
    private final FrameLayout mDisplayLayout;
    /**
     * mUseTorch and mHasAutoFocus can only be true for the back camera; see the constructor.
     */
    private final boolean mUseTorch;
    private final boolean mHasAutoFocus;
    /**
     * When set together with torch, endSampling switches the torch off after each picture and
     * re-arms firstCall, so the next requestSample turns it on again through beginSampling.
     */
    private final boolean mTorchBatterySaving;
    /**
     * Replaced by attachCamera and cleared by surfaceDestroyed.
     */
    private SurfaceHolder mHolder;
    /**
     * Volatile because stopCameraPreview can null it while other paths read it; attachCamera and
     * stopCameraPreview copy it to a local before use.
     */
    private volatile Camera mCamera;
    /**
     * Reused instance filled by Camera.getCameraInfo in openCamera and attachCamera;
     * setupCameraRotation reads its orientation.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int cameraId;

    /**
     * cameraRotation is the display orientation given to the preview; cameraSourceRotation is
     * stamped on every ImageHolder and rotates focus ROIs. In landscape neither is recomputed by
     * attachCamera.
     */
    private int cameraRotation = NO_ROTATION;
    private int cameraSourceRotation = NO_ROTATION;

    // size which is not the highest but optimal when it comes to aspect rational with full size.
    private Camera.Size previewSize;
    /**
     * Chosen together with previewSize in detectPreviewSize; its dimensions label every JPEG
     * sample.
     */
    private Camera.Size pictureSize;
    /**
     * Bytes in one NV21 preview frame, computed in configurePreviewSettings and reset to 0 when
     * the surface is destroyed.
     */
    private int bufferSize = 0;
    /**
     * Replaced on every requestSample; receives all preview frames that are not redirected.
     */
    private ISampleAvailableListener<ImageHolder> sampleAvailableListener;
    /**
     * Set by the detailed request; receives either the JPEG or the one redirected preview frame.
     */
    private IDetailedSampleAvailableListener<ImageHolder> detailedSamplingListener;
    /**
     * Full-screen overlay for the flash animation. init adds it after this view, so it is drawn on
     * top of the preview.
     */
    private ImageView iv_flashAnimation;
    /**
     * The only callback buffer handed to the camera; each pushBuffer lets at most one preview
     * frame be delivered into this same array.
     */
    private byte[] bufferRgb;
    private Context mContext;
    /**
     * Passed to CameraHelper.detectLux for each preview and picture sample.
     */
    private float sensedLux = -1;
    private boolean mUseFlash = false;
    /**
     * Track if from the given user's position the used hand is right or left
     */
    private boolean mIsRightHand = false;

    /**
     * Enforce playing shutter sound when taking a picture
     */
    private boolean mEnforceTakePictureSound = false;

    /**
     * Requested shutter feedback from the policy; the sound is played here only when
     * mEnforceTakePictureSound is also true.
     */
    private boolean mSoundOnTakePicture = false;
    private boolean mVibrateOnTakePicture = false;
    private boolean mFlashAnimOnTakePicture = false;

    /**
     * Set by handleTakePicture for the front camera and cleared by onPreviewFrame, so exactly one
     * frame goes to the detailed listener. Volatile because it is read in the preview callback.
     */
    private volatile boolean mRedirectPreview = false;
    /**
     * Decorators are called in the order they were added.
     */
    private List<CameraLayoutDecorator> mCameraLayoutDecorators = new ArrayList<>();
    /**
     * Set by init; surfaceCreated, the camera error callback and startDetailedSampling report
     * through it, so init must run before any of them.
     */
    private ISamplerErrorListener mErrorListener;
    // Whether the initial autofocus still has to be performed.
    private volatile boolean performInitialAutofocus = true;
    /**
     * True while the next requestSample must run beginSampling; cleared on the first request and
     * set again by endSampling when it turns the torch off.
     */
    private volatile boolean firstCall = true;

    /**
     * Registers the surface callback before the surface exists, so surfaceCreated reaches this
     * instance. For example, a policy asking for torch on the front camera yields mUseTorch false.
     */
    public SamsungCameraImagingSampler(Context context, FrameLayout displayLayout, CameraSamplingPolicy policy) {
        super(context);
        mContext = context;
        mDisplayLayout = displayLayout;
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the overlay fills its parent.
        iv_flashAnimation = new ImageView(context);
        iv_flashAnimation.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        mHolder = getHolder();
        mHolder.addCallback(this);

        whichCamera = policy.selectCamera();
        boolean useTorch = policy.useTorch();
        boolean useFlash = policy.useFlash();

        mSoundOnTakePicture = policy.useShutterSound();
        mVibrateOnTakePicture = policy.useVibration();
        mFlashAnimOnTakePicture = policy.useFlashAnim();
        mTorchBatterySaving = policy.torchModeBatterySaving();

        // Flash and autofocus also need the matching package-manager feature; torch needs only the
        // back camera and the policy.
        mUseTorch = whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && useTorch;
        mUseFlash = useFlash && whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        mHasAutoFocus = whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Appended decorators take part in drawing, camera-ready, attach and detach callbacks in
     * insertion order.
     */
    public void addDecorator(CameraLayoutDecorator decorator) {
        this.mCameraLayoutDecorators.add(decorator);
    }

    public void addDecorators(List<CameraLayoutDecorator> decorators) {
        this.mCameraLayoutDecorators.addAll(decorators);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Decorators draw before the children. The save count lets their canvas changes be undone
        // before super.dispatchDraw.
        if (mCameraLayoutDecorators != null) {
            boolean on = false;
            int save = canvas.save();
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    // Every decorator is called. Failures, including a null previewSize before the
                    // camera is configured, are logged per decorator, and drawing continues.
                    on = decorator.decorate(canvas, previewSize.width, previewSize.height) || on;
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Bogus decorator " + e);
                }
            }
            // Canvas.save returns the count to pass to restoreToCount, so this restores the state
            // from before the decorators, but only when at least one of them returned true.
            if (on && save >= 1) {
                canvas.restoreToCount(save);
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * No specific dim sampling on this sampler
     */
    public void sampleDim() {
    }

    public void setIsRightHand(boolean isRightHand) {
        this.mIsRightHand = isRightHand;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The order is required: openCamera sets mCamera, handlePreviewScaling reads its
        // parameters and sets previewSize and the buffer, and attachCamera then binds the holder.
        // openCamera throws rather than leave mCamera null.
        Log.d(LOG_TAG, "surfaceCreated " + Thread.currentThread().getName());
        // Opens the camera
        try {
            openCamera();
            handlePreviewScaling();

            if (mCamera != null) {
                attachCamera(holder);
            }
            if (mCameraLayoutDecorators != null) {
                for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                    try {
                        // Each decorator gets the current horizontal view angle as a float; one
                        // failing decorator does not stop the rest.
                        decorator.onCameraReady((float) CameraHelper.getCurrentHorizontalViewAngle(mCamera));
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "Bogus decorator " + e);
                    }
                }
            }
        } catch (BiometricsException | IOException e) {
            // Opening or attaching failures reach the caller only as ERROR_SENSOR_UNAVAILABLE
            // through mErrorListener.
            e.printStackTrace();
            mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Rebinds the holder and restarts the preview on every size or format change; without an
        // open camera nothing happens, and an IOException is only logged.
        Log.d(LOG_TAG, "surfaceChanged width: " + w + " height:" + h + " format: " + format + " thread" + Thread.currentThread().getName());
        try {

            if (mCamera != null) {

                attachCamera(holder);

                // startPreview also resets flash, torch and focus parameters before the preview
                // starts.
                startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Release is asynchronous, see stopCameraPreview. Clearing the sizes and the holder makes
        // the next surfaceCreated detect and configure everything again.
        Log.d(LOG_TAG, "surfaceDestroyed " + Thread.currentThread().getName());
        // reset
        closeCamera();
        cameraRotation = NO_ROTATION;
        previewSize = null;
        bufferSize = 0;
        mHolder = null;
    }

    /**
     * @throws BiometricsException if the selected camera could not be opened
     */
    private void openCamera() throws BiometricsException {
        // Scans camera indices and opens the first one whose facing equals whichCamera. Any
        // throwable from opening is wrapped as ERROR_SAMPLER_INITIALIZATION, and no match also
        // throws.
        Log.d(LOG_TAG, "openCamera " + Thread.currentThread().getName());

        // open the target camera

        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == whichCamera) {
                try {
                    mCamera = Camera.open(i);
                    cameraId = i;
                    mCamera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            // Any camera error is logged and routed to mErrorListener.
                            Log.e(LOG_TAG, "Camera error callback: " + error);
                            mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
                        }
                    });
                    // enableShutterSound returns false when the shutter sound state could not be
                    // changed; the flag then makes onShutter play a sound itself. Below API 17 the
                    // flag stays false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mEnforceTakePictureSound = !mCamera.enableShutterSound(mSoundOnTakePicture);
                    }
                } catch (Throwable ex) {
                    Log.d(LOG_TAG, "Exception opening camera", ex);
                    throw new BiometricsException("Unchecked exception when opening camera", ex, BiometricsException.ERROR_SAMPLER_INITIALIZATION);
                }
                // Stops at the first matching camera, so later cameras with the same facing are
                // never opened.
                break;
            }
        }

        if (mCamera == null) {
            throw new BiometricsException("Could not acquire camera " + this.whichCamera, BiometricsException.ERROR_SAMPLER_INITIALIZATION);
        }

    }

    /**
     * Closing only stops and releases the camera; views and decorators are left attached (uninit
     * handles those).
     */
    public void closeCamera() {
        stopCameraPreview();
    }

    /**
     * Connects Camera and Surface Holder instances
     * initializing instantiated {@link android.hardware.Camera}
     *
     * @param holder surface holder to display the preview on
     * @throws IOException if the preview display cannot be set
     */
    private void attachCamera(SurfaceHolder holder) throws IOException {
        // Moves the callback from the previous holder to the new one. When both are the same
        // holder, the remove and add leave a single registration.
        Log.d(LOG_TAG, "attachCamera " + Thread.currentThread().getName());
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        // reset the holder
        mHolder = holder;
        mHolder.addCallback(this);

        // Local copy, because stopCameraPreview may null mCamera meanwhile.
        Camera localCamera = mCamera;
        if (localCamera != null) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // With the buffered callback, frames arrive only while a buffer queued by pushBuffer
            // is free.
            localCamera.setPreviewCallbackWithBuffer(this);
            localCamera.setPreviewDisplay(holder);

            // For example, a back camera with sensor orientation 90 gets display orientation 90.
            // In landscape the display orientation is 0 and cameraSourceRotation keeps its
            // previous value.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                cameraSourceRotation = CameraHelper.getJPEGOrientation(DisplayHelper.getDisplayRotation(mContext), cameraInfo.orientation);
                cameraRotation = cameraInfo.orientation;
                //Front facing camera needs its rotation mirrored so it displays correctly
                if (whichCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // For the front camera the rotation is mirrored. For example, a sensor
                    // orientation of 270 gives a display rotation of 90.
                    cameraRotation = (MAX_ROTATION - cameraInfo.orientation) % MAX_ROTATION;
                }
                localCamera.setDisplayOrientation(cameraRotation);
            } else {
                localCamera.setDisplayOrientation(NO_ROTATION);
            }
        }
    }

    /**
     * Setup the preview and picture sizes and apply them to the camera.
     */
    private void handlePreviewScaling() {
        // Sizes must be detected first, because both configure methods read previewSize and
        // pictureSize; the single setParameters then commits preview and picture settings
        // together.
        DisplayMetrics displayMetrics = DisplayHelper.getDisplayMetrics(mContext);
        int DW = displayMetrics.widthPixels;
        int DH = displayMetrics.heightPixels;
        if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
            detectPreviewSize(720, 1280);
        } else {
            detectPreviewSize(DW, DH);
        }
        Camera.Parameters cameraParams = mCamera.getParameters();
        configurePreviewSettings(cameraParams);
        configurePictureSettings(cameraParams);
        mCamera.setParameters(cameraParams);
    }

    private void beginSampling() {
        Log.d(LOG_TAG, "beginSampling");
        // Runs once per sampling round, from the first requestSample. Parameters are written back
        // only if focus or flash mode actually changed.
        Camera.Parameters localParams = mCamera.getParameters();
        boolean changed = false;

        // Autofocus
        if (isUsingAutofocus() && localParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(localParams.getFocusMode())) {
                localParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                changed = true;
            }
        }

        // Set flash or torch, depending on how sampler is initialised. Can be both off.
        changed = setupTorchOrFlash(localParams) || changed;

        if (changed) {
            mCamera.setParameters(localParams);
            Log.d(LOG_TAG, "beginSampling applying changed parameters");
        }

        // performInitialAutofocus is never set back to true, so this autofocus runs only once per
        // sampler instance; its result is only logged.
        if (performInitialAutofocus && isUsingAutofocus()) {
            performInitialAutofocus = false;
            Log.d(LOG_TAG, "Performing initial autofocus");
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(LOG_TAG, "Initial autofocus complete. Successfully? " + Boolean.toString(success));
                }
            });
        }
    }

    private void endSampling() {
        // Only the torch-with-battery-saving case does anything. Turning the torch off and
        // re-arming firstCall makes the next sampling round switch it on again.
        Log.d(LOG_TAG, "endSampling");
        if (mUseTorch && mTorchBatterySaving) {
            Camera.Parameters localParams = mCamera.getParameters();
            // torch mode
            List<String> flashModes = localParams.getSupportedFlashModes();
            if (mUseTorch && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // toggle mode OFF/TORCH
                if (localParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    localParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(localParams);
                    firstCall = true;
                    Log.d(LOG_TAG, "endSampling toggling endSampling flag to true");
                }
            }
        }
    }

    /**
     * Only rois[0] is used. It is rotated by cameraSourceRotation, passed through
     * CameraHelper.deltaRect and mapped to the camera's area space with weight 1. A null or empty
     * array leaves params untouched and returns false.
     */
    private boolean setFocusAndMeteringArea(Camera.Parameters params, RectF[] rois) {
        boolean foundSomethingToDo = false;
        if (rois != null && rois.length > 0) {
            // Maximum number of focus areas supported by this camera.
            int supportedFocusAreas = params.getMaxNumFocusAreas();

            List<Camera.Area> areaOfInterest = new ArrayList<>();
            RectF focusRequest = CameraHelper.deltaRect(CameraHelper.rotateNormalizedRect(rois[0], cameraSourceRotation));

            Log.d(LOG_TAG, "Focus request: " + focusRequest);

            // Map the normalized rect to the camera's -1000..1000 area coordinates
            Rect aoiTranslation = new Rect((int) (focusRequest.left * 2000) - 1000, (int) (focusRequest.top * 2000) - 1000, (int) (focusRequest.right * 2000) - 1000, (int) (focusRequest.bottom * 2000) - 1000);
            areaOfInterest.add(new Camera.Area(aoiTranslation, 1));

            Log.d(LOG_TAG, "Area of interest translation: " + aoiTranslation.flattenToString());

            // Set focus areas
            if (supportedFocusAreas > 0) {
                params.setFocusAreas(areaOfInterest);
                foundSomethingToDo = true;
                Log.d(LOG_TAG, "Focus support: supportedFocusAreas=" + supportedFocusAreas);
            }

            // Set metering area
            // Maximum number of metering areas supported by this camera.
            int supportedMeteringAreas = params.getMaxNumMeteringAreas();
            if (supportedMeteringAreas > 0) {
                params.setMeteringAreas(areaOfInterest);
                foundSomethingToDo = true;
                Log.d(LOG_TAG, "Focus support: supportedMeteringAreas=" + supportedMeteringAreas);
            }

            Log.d(LOG_TAG, "Focus/metering set to: focus=" + (supportedFocusAreas > 0) + ", metering " + (supportedMeteringAreas > 0) + " :" + aoiTranslation.flattenToString());

        }
        return foundSomethingToDo;
    }

    private void stopCameraPreview() {
        // mCamera is nulled first so other paths see no camera. Callbacks are detached at once so
        // no further frames or errors arrive. stopPreview and release run later on the view's
        // message queue, and any throwable there is only logged.
        Log.d(LOG_TAG, "stopCameraPreview " + Thread.currentThread().getName());
        if (mCamera != null) {
            final Camera camera;
            synchronized (SimpleCameraImagingSampler.class) {
                camera = mCamera;
                mCamera = null;
            }
            if (camera != null) {
                // camera off
                camera.setErrorCallback(null);
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long start = System.currentTimeMillis();
                            camera.stopPreview();
                            try {
                                camera.release();
                            } catch (Throwable t) {
                                Log.d(LOG_TAG, "Release camera ignored throwable: ", t);
                            }
                            Log.d(LOG_TAG, "stopCameraPreview took " + (System.currentTimeMillis() - start) + "ms");
                        } catch (Throwable t) {
                            Log.d(LOG_TAG, "Stop camera ignored throwable: ", t);
                        }
                    }
                });
            }
        }
    }

    /**
     * Must precede surface creation, since the surface callbacks report through mErrorListener;
     * attaching this view to the layout is what lets its surface be created.
     */
    public void init(ISamplerErrorListener errorListener) {
        mErrorListener = errorListener;
        // Allocated only if configurePreviewSettings has not already created the buffer; that
        // method replaces it with a frame-sized one anyway.
        if (bufferRgb == null) {
            bufferRgb = new byte[bufferSize];
        }
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.preAttachView();
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Bogus decorator " + e);
                }
            }
        }
        mDisplayLayout.addView(this);
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.postAttachView();
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Bogus decorator " + e);
                }
            }
        }
        // Added last so the flash overlay sits above the preview and anything added by decorators.
        mDisplayLayout.addView(iv_flashAnimation);
    }

    public void uninit() {
        // Mirrors init: views are detached around the decorator hooks, and the camera is closed
        // last.
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.preDetachView();
            }
        }
        mDisplayLayout.removeView(this);
        mDisplayLayout.removeView(iv_flashAnimation);
        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.postDetachView();
            }
        }
        closeCamera();
    }

    public void startSampling(ISamplingReadyListener<ImageHolder> samplingListener) {
        // The control object is handed over synchronously; each requestSample yields at most one
        // frame, so the caller must request again for every frame.
        InternalSamplingKickoffControlListener control = new InternalSamplingKickoffControlListener();
        samplingListener.onSamplingReady(control);
    }

    public void startDetailedSampling(IDetailedSamplingReadyListener<ImageHolder, RectF[]> detailedSamplingListener) {
        Log.d(LOG_TAG, "Start detailed sampling");
        // Without an open camera the failure goes to mErrorListener instead of to the ready
        // listener.
        if (mCamera != null) {
            detailedSamplingListener.onSamplingReady(new IDetailedSampleRequest<ImageHolder, RectF[]>() {

                // Each request object accepts one requestSample; a second call throws an Error. A
                // new picture needs a new startDetailedSampling.
                private volatile boolean firstTime = true;

                @Override
                public void requestSample(RectF[] config, IDetailedSampleAvailableListener<ImageHolder> sampleListener) {
                    if (firstTime) {
                        firstTime = false;
                        SamsungCameraImagingSampler.this.detailedSamplingListener = sampleListener;
                        handleTakePicture(config);
                    } else {
                        throw new Error("Oooups! Can only request one picture.");
                    }
                }
            });
        } else {
            mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
        }
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // data is the array queued by pushBuffer, so the next pushBuffer lets the camera overwrite
        // it. Width and height come from previewSize and rotation from cameraSourceRotation.
        ImageHolder sample = new ImageHolder();

        sample.data = data;
        sample.format = 0;
        sample.width = previewSize.width;
        sample.height = previewSize.height;
        sample.lux = CameraHelper.detectLux(sensedLux);
        sample.rotation = cameraSourceRotation;
        sample.horz_fov = (float) CameraHelper.getCurrentHorizontalViewAngle(camera);

        // Exactly one frame is redirected to the detailed listener after a front-camera picture
        // request; later frames go back to the continuous listener.
        if (this.mRedirectPreview) {
            // flip the switch back
            this.mRedirectPreview = false;
            this.detailedSamplingListener.onSampleAvailable(sample);
        } else {
            this.sampleAvailableListener.onSampleAvailable(sample);
        }
    }

    private void handleTakePicture(RectF[] roi) {
        Log.d(LOG_TAG, "handleTakePicture()");
        // Back camera with active autofocus: stop the preview, set flash, torch, macro and ROI
        // areas, restart the preview and take the picture after focus succeeds. The other
        // back-camera case shoots at once. The front camera redirects the next preview frame
        // instead.
        if (mCamera != null) {

            if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // device has autofocus hardware and it isn't fixed.
                if (isUsingAutofocus()) {
                    Log.d(LOG_TAG, "Applying ROIs");
                    mCamera.stopPreview();
                    Log.d(LOG_TAG, "Stop preview");
                    CameraHelper.setCameraToFlashModeOff(mCamera);
                    if (mUseFlash) {
                        CameraHelper.setCameraToFlashModeOn(mCamera);
                    }
                    if (mUseTorch) {
                        CameraHelper.setCameraToTorchMode(mCamera);
                    }
                    CameraHelper.setCameraToMacroMode(mCamera);
                    Camera.Parameters param = mCamera.getParameters();
                    setFocusAndMeteringArea(mCamera.getParameters(), roi);
                    boolean foundSomethingToDo = setFocusAndMeteringArea(param, roi) || setupFlash(param);

                    if (foundSomethingToDo) {
                        // Comparing the flattened parameter strings applies them only when they
                        // differ from what the camera already holds.
                        boolean changed = !mCamera.getParameters().flatten().equals(param.flatten());
                        if (changed) {
                            mCamera.setParameters(param);
                            Log.d(LOG_TAG, "takePicture changed camera parameters");
                        }
                    }

                    mCamera.startPreview();
                    Log.d(LOG_TAG, "Start preview");
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                takePicture();
                            } else {
                                Log.d(LOG_TAG, "AutoFocus fail");
                                // A failed focus retries with the same callback, with no limit, so
                                // the picture is taken only after a successful focus.
                                camera.autoFocus(this); // call it one more time
                            }
                        }
                    });
                } else {
                    Log.w(LOG_TAG, "Manual focus mode!!");
                    takePicture();
                }

            } else {
                this.mRedirectPreview = true;
                this.pushBuffer();
            }
        } else {
            throw new IllegalStateException("Camera not started.");
        }
    }

    private boolean isUsingAutofocus() {
        // True only for the back camera with the autofocus feature when CameraHelper does not
        // report a fixed focus mode.
        return mHasAutoFocus && !CameraHelper.isFixedFocusMode(mCamera);
    }

    private void takePicture() {
        Log.d(LOG_TAG, "takePicture() " + mCamera.getParameters().flatten());
        // The shutter callback gives the animation, sound and 300 ms vibration feedback that the
        // policy enabled. The raw callback is null, and the JPEG callback builds the sample.
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (mFlashAnimOnTakePicture) {
                    AnimationHelper.startCameraFlashAnimation(mContext, iv_flashAnimation);
                }
                if (mEnforceTakePictureSound && mSoundOnTakePicture) {
                    AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    audio.playSoundEffect(6);
                }

                if (mVibrateOnTakePicture) {
                    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(300);
                }
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                ImageHolder sample = makeImageHolderFromPictureData(data);
                // The preview has stopped after the picture, so it is restarted and the torch
                // released (if configured) before the sample is delivered.
                startPreview();
                endSampling();
                detailedSamplingListener.onSampleAvailable(sample);
            }
        });
    }

    private void startPreview() {
        // Parameter changes are best effort: a RuntimeException is logged and the preview is still
        // started if a camera is open.
        try {
            if (mCamera != null) {
                CameraHelper.setCameraToFlashModeOff(mCamera);
                if (mUseTorch) {
                    CameraHelper.setCameraToTorchMode(mCamera);
                }
                CameraHelper.setCameraToAutoFocus(mCamera);
                Camera.Parameters cp = mCamera.getParameters();
                // Sets a hidden vendor parameter through CameraHelper before the parameters are
                // applied.
                CameraHelper.setHiddenParameter(cp, "zsl-values", "zsl", "on");
                mCamera.setParameters(cp);
            } else {
                Log.d(LOG_TAG, "mCamera is null");
            }
        } catch (RuntimeException e) {
            Log.e("startPreview", "camera param assign fail");
            e.printStackTrace();
        }
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    private ImageHolder makeImageHolderFromPictureData(byte[] data) {
        ImageHolder sample = new ImageHolder();
        sample.data = data;
        sample.lux = CameraHelper.detectLux(sensedLux);
        // The format code and pictureSize dimensions distinguish JPEG samples from preview
        // samples, which use format 0 and previewSize.
        sample.format = 3;
        sample.rotation = cameraSourceRotation;
        sample.width = pictureSize.width;
        sample.height = pictureSize.height;
        return sample;
    }

    private void pushBuffer() {
        // Queues the shared buffer once, allowing one more onPreviewFrame; without a camera the
        // request is silently dropped.
        if (mCamera != null) {
            mCamera.addCallbackBuffer(bufferRgb);
        }
    }

    /**
     * Picks preview and picture sizes with the same aspect ratio.
     *
     * @param displayWidth
     * @param displayHeight
     */
    private void detectPreviewSize(int displayWidth, int displayHeight) {
        final Camera.Parameters parameters = mCamera.getParameters();
        // The helper returns preview and picture sizes with the same aspect ratio; only a missing
        // preview size has a fallback here.
        Pair<Camera.Size, Camera.Size> optimalSizes = CameraHelper.detectBestPreviewAndFullSizesWithSameAspectRatio(
                parameters.getSupportedPreviewSizes(),
                parameters.getSupportedPictureSizes()
        );

        previewSize = optimalSizes.first;
        if (previewSize == null) {
            // Fall back to the largest supported preview size
            previewSize = Collections.max(parameters.getSupportedPreviewSizes(), new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size size, Camera.Size t1) {
                    // Areas are multiplied as long to avoid int overflow; for example 1920x1080 =
                    // 2073600 against 1280x720 = 921600 gives signum 1, so the larger size wins.
                    return Long.signum((long) size.width * size.height - (long) t1.width * t1.height);
                }
            });
        }
        Log.w(LOG_TAG, "Detected optimalPreviewSize: W " + previewSize.width + " x H " + previewSize.height);
        pictureSize = optimalSizes.second;
        Log.w(LOG_TAG, "optimalPictureSize: W " + pictureSize.width + " x H " + pictureSize.height);
    }

    protected void configurePreviewSettings(Camera.Parameters parameters) {
        // nv21 is always supposed to be supported.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 has 12 bits per pixel, so a 1280x720 preview gives 1280*720*12/8 = 1382400 bytes.
        // The buffer is reallocated to match.
        bufferSize = (int) (previewSize.height * previewSize.width * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0));
        bufferRgb = new byte[bufferSize];
    }

    protected void configurePictureSettings(Camera.Parameters parameters) {
        // The quality is forced to 90 and the picture size to the matching-aspect size, followed
        // by the JPEG rotation.
        if (parameters.getJpegQuality() != DEFAULT_JPEG_QUALITY) {
            parameters.setJpegQuality(DEFAULT_JPEG_QUALITY);
        }
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        setupCameraRotation(parameters);
    }

    private void setupCameraRotation(Camera.Parameters parameters) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Relies on cameraInfo having been filled by openCamera; the result is the rotation
        // applied to the JPEG.
        int rotation = wm.getDefaultDisplay().getRotation();
        int correctCameraOrientation = CameraHelper.getCorrectCameraOrientation(rotation, cameraInfo);
        parameters.setRotation(correctCameraOrientation);
    }

    private boolean setupFlash(Camera.Parameters parameters) {
        // Returns true only when the mode actually changes to FLASH_MODE_ON, which tells callers
        // that parameters need applying.
        List<String> flashModes = parameters.getSupportedFlashModes();

        // Even if torch param is false - check if "force flash" is set.
        if (mUseFlash) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    Log.d(LOG_TAG, "Setting flash mode ON");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean setupTorchOrFlash(Camera.Parameters parameters) {
        // No supported flash modes means no change. Torch takes precedence over flash, and a torch
        // already on falls through to the flash check.
        List<String> flashModes = parameters.getSupportedFlashModes();

        if (flashModes != null) {
            // torch mode
            if (mUseTorch && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                    && !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                Log.d(LOG_TAG, "Setting flash mode TORCH");
                return true;
            } else {
                // Otherwise check if "force flash" is set.
                return setupFlash(parameters);
            }
        }

        return false;
    }

    /**
     * Each request stores the newest listener; only the first request after firstCall is armed
     * runs beginSampling, then one buffer is queued.
     */
    private class InternalSamplingKickoffControlListener implements ISampleRequest<ImageHolder> {

        @Override
        public void requestSample(ISampleAvailableListener<ImageHolder> sampleListener) {
            SamsungCameraImagingSampler.this.sampleAvailableListener = sampleListener;
            if (firstCall) {
                firstCall = false;
                SamsungCameraImagingSampler.this.beginSampling();
            }
            SamsungCameraImagingSampler.this.pushBuffer();
        }
    }


}
