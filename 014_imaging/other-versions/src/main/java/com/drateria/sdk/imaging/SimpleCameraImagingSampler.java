/*
 * Runs an Android Camera 1 preview inside a SurfaceView and hands preview frames and still
 * pictures, wrapped in ImageHolder objects, to a biometrics engine's sampling listeners. The
 * surface callbacks drive the camera's lifetime: surfaceCreated opens the camera with retries,
 * picks preview and picture sizes, and attaches the camera; surfaceChanged restarts the preview;
 * surfaceDestroyed releases the camera. startSampling hands out a request object, and each
 * requestSample queues a single callback buffer, so onPreviewFrame delivers one frame per request.
 * startDetailedSampling permits one request: the back camera autofocuses on the first region and
 * takes a picture, while the front camera sends its next preview frame instead. Torch and flash
 * choices use policy flags, a light threshold, success counts kept in SharedPreferences and public
 * static fields shared with other classes.
 */
package com.drateria.sdk.imaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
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

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.core.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;
import com.drateria.sdk.imaging.help.CameraHelper;
import com.drateria.sdk.imaging.help.CompatibilityModes;
import com.drateria.sdk.imaging.help.DisplayHelper;
import com.drateria.sdk.imaging.model.ImageHolder;
import com.drateria.sdk.imaging.model.ImageSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the display surface and the frame source: SurfaceHolder.Callback methods open and
 * close the camera as the surface comes and goes, and Camera.PreviewCallback receives the frames
 * sent to listeners.
 */
public final class SimpleCameraImagingSampler extends SurfaceView implements GenericCameraImagingSampler, SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String LOG_TAG = SimpleCameraImagingSampler.class.getName();
    /**
     * detectLux reports 0 for sensed lux below this edge and 1 at or above it.
     */
    public static final int DEFAULT_LUX_LOWHIGH_EDGE = 1000;

    public static final int NO_ROTATION = 0;
    public static final int MAX_ROTATION = 360;

    /**
     * Applied by configurePictureSettings only when the camera's current JPEG quality differs.
     */
    private static final int DEFAULT_JPEG_QUALITY = 98;
    /**
     * setupCamera makes one attempt plus up to this many retries, so at most four attempts in
     * total.
     */
    private static final int OPEN_CAMERA_RETRIES_COUNT = 3;
    /**
     * Wait between camera open retries; the error callback also waits this long before
     * reconnecting after eviction.
     */
    private static final long OPEN_CAMERA_RETRY_DELAY_MS = 250;
    /**
     * Milliseconds after the first monolithic sampling before the torch is forced on if roisFound
     * is still false.
     */
    private static final long TORCH_ON_DELAY = 6000;
    /**
     * SharedPreferences file that shouldUseFlashMode reads the flash and torch success and fail
     * counts from.
     */
    public static final String PREFS = "4fTorchAndFlash";
    private static final boolean USE_MODE_MEMORY = true;
    /**
     * Public static state shared with other classes; it lasts across instances unless it is reset
     * explicitly.
     */
    public static boolean sampleProcessed = false;
    /**
     * Read by the delayed torch timer; surfaceDestroyed resets it to false.
     */
    public static boolean roisFound = false;
    public static boolean frameDim = false;
    /**
     * The constructor resets it to 0; changeFlashModeAfterTwoFails acts only when it equals
     * exactly 2.
     */
    public static int numberOfRejections = 0;
    public static int numberOfFlashRejections = 0;
    public static int numberOfTorchRejections = 0;
    /**
     * While true, changeFlashModeAfterTwoFails leaves the flash mode alone.
     */
    public static boolean hasTakenFirstLivenessShot = false;
    /**
     * Each new instance overwrites it; shouldUseFlashMode uses it to open the preferences file.
     */
    public static Context samplerContext;

    /**
     * Set by takePicture to the flash mode in effect at capture; onPreviewFrame declares a local
     * variable of the same name and leaves this field unchanged.
     */
    public static String currentFlashMode;
    /**
     * Camera facing constant from the policy, compared with CameraInfo.facing when the camera is
     * opened.
     */
    private final int whichCamera;
    private final boolean mTorchBatterySaving;

    /**
     * Volatile because surface callbacks, camera callbacks and posted runnables read and replace
     * these references, and each write must be visible to the other threads.
     */
    private volatile SurfaceHolder mHolder;
    private volatile Camera mCamera;
    /**
     * Reused scratch object that Camera.getCameraInfo fills in place.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    private boolean timerFinished = false;

    /**
     * Index of the opened camera, used to refresh cameraInfo in attachCamera.
     */
    private int cameraId;
    /**
     * Display orientation passed to setDisplayOrientation; surfaceDestroyed resets it.
     */
    private int cameraRotation = NO_ROTATION;
    /**
     * Rotation stamped on preview-frame holders and added to 90 when rotating focus regions; only
     * portrait attachment updates it.
     */
    private int cameraSourceRotation = NO_ROTATION;
    /**
     * Null until detectPreviewSize runs and again after surfaceDestroyed; dispatchDraw skips
     * decorators while it is null.
     */
    private Camera.Size previewSize;
    /**
     * Byte size of one preview frame, computed in configurePreviewSettings.
     */
    private int bufferSize = 0;
    private ISampleAvailableListener<ImageHolder> sampleAvailableListener;
    private IDetailedSampleAvailableListener<ImageHolder> detailedSamplingListener;
    private final FrameLayout mDisplayLayout;
    private ImageView iv_flashAnimation;
    /**
     * The single callback buffer that pushBuffer queues again for each frame; closeCamera sets it
     * to null.
     */
    private byte[] bufferRgb;
    private Context mContext;
    /**
     * Width divided by height of the largest camera resolution, computed in beginSampling and
     * copied onto every holder.
     */
    private float sensorAspectRatio;
    private final int luxThreshold;
    /**
     * -1 means no reading; detectLux then reports 1.
     */
    private float sensedLux = -1;
    private boolean mUseFlash = false;
    /**
     * Not final because sampleDim turns torch use on at runtime.
     */
    private boolean mUseTorch;
    private final boolean mHasAutoFocus;

    private boolean mSoundOnTakePicture = false;
    /**
     * Set when enableShutterSound does not accept the requested setting; takePicture then plays
     * the shutter sound itself if sound is wanted.
     */
    private boolean mEnforceTakePictureSound = false;
    private boolean mVibrateOnTakePicture = false;
    private boolean mFlashAnimOnTakePicture = false;

    /**
     * When true, beginSampling schedules no torch timer and setupTorchOrFlash always prefers the
     * torch.
     */
    private boolean mIndividualCaptureMode = false;

    /**
     * Set while a detailed sample is being taken.
     */
    private boolean detailedSamplingActive = false;
    /**
     * PreviewCallback must obey this so we redirect preview frame
     * to detailed sampling
     */
    private volatile boolean mRedirectPreview = false;

    /**
     * Decorators run in order around drawing, camera readiness and view attachment.
     */
    private List<CameraLayoutDecorator> mCameraLayoutDecorators = new ArrayList<>();
    /**
     * Picture size chosen by detectPreviewSize, used for picture parameters and still-image holder
     * dimensions.
     */
    private ImageSize pictureSize = null;
    /**
     * Set once the torch timer, sampleDim or switchFlashMode has changed the lighting mode; it
     * blocks another two-fail switch and makes shouldUseFlashMode follow originalFlashMode.
     */
    private boolean hasSwitched = false;
    /**
     * Recorded on the first beginSampling after setupTorchOrFlash has changed params, so it holds
     * the mode that sampling chose rather than the camera's earlier mode.
     */
    private String originalFlashMode;

    /**
     * Public static copy of the first region passed to the last focus request; the constructor
     * clears it.
     */
    public static RectF focus_area_debug = null;

    /**
     * Only reads the policy and sets up views and flags here; the camera itself is opened later,
     * when the surface is created.
     */
    public SimpleCameraImagingSampler(Context context, FrameLayout cameraLayout, CameraSamplingPolicy policy) {

        super(context);
        // Stored statically so that shouldUseFlashMode can reach SharedPreferences; a newer
        // instance replaces it.
        samplerContext = context;
        Log.d(LOG_TAG, "Camera 1 Image Sampler");

        mContext = context;
        mDisplayLayout = cameraLayout;

        // --- Camera animation must be done via self made overlay
        iv_flashAnimation = new ImageView(context);
        // Full-size overlay for the shutter flash animation; init adds it above the surface view.
        iv_flashAnimation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // ---

        setHolder(getHolder());
        // Registering for surface callbacks is what later triggers camera setup in surfaceCreated.
        mHolder.addCallback(this);

        whichCamera = policy.selectCamera();

        luxThreshold = DEFAULT_LUX_LOWHIGH_EDGE;

        boolean useTorch = policy.useTorch();
        // A forced torch compatibility mode turns flash use off entirely.
        boolean useFlash = policy.useFlash() && !CompatibilityModes.shouldForceTorchMode();

        mSoundOnTakePicture = policy.useShutterSound();
        mVibrateOnTakePicture = policy.useVibration();
        mFlashAnimOnTakePicture = policy.useFlashAnim();

        mTorchBatterySaving = policy.torchModeBatterySaving();
        mIndividualCaptureMode = policy.individualCaptureMode();

        // Torch use is only possible on the back camera.
        mUseTorch = whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && useTorch;

        // Flash needs the policy flag, the back camera and a device that reports a camera flash
        // feature.
        mUseFlash = useFlash && whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        mHasAutoFocus = whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // reset state left over from a previous capture
        focus_area_debug = null;

        // Starts the rejection count over, so the two-fail flash switch is measured from this
        // instance's first capture.
        numberOfRejections = 0;
    }

    public void addDecorator(CameraLayoutDecorator decorator) {
        mCameraLayoutDecorators.add(decorator);
    }

    @Override
    public void addDecorators(List<CameraLayoutDecorator> decorators) {
        mCameraLayoutDecorators.addAll(decorators);
    }

    /**
     * Decorators draw before super.dispatchDraw so child views paint over them, and the canvas is
     * saved and restored so their transforms do not reach child drawing. A decorator that throws
     * is logged and skipped while the others still run.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCameraLayoutDecorators != null && previewSize != null) {
            int count = canvas.save();

            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.decorate(canvas, previewSize.width, previewSize.height);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Bogus decorator " + t);
                }
            }

            super.dispatchDraw(canvas);

            canvas.restoreToCount(count);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The surface is needed before the preview can be attached, so setup starts here; the retry
     * sleeps inside setupCamera block this callback's thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceCreated " + Thread.currentThread().getName());

        setHolder(holder);

        setupCamera(OPEN_CAMERA_RETRIES_COUNT, OPEN_CAMERA_RETRY_DELAY_MS);

        // Starts the light sensor after setup, including when every camera attempt failed.
        CameraHelper.setUpLuxSensor(getContext());
    }

    /**
     * Opens the camera, sizes the preview, attaches it and notifies decorators, in that order,
     * because each step reads state the one before it set. A BiometricsException or IOException
     * caused by SecurityException is rethrown as that SecurityException, so missing permission is
     * not retried. Other failures retry recursively after a sleep, for example 3 retries at 250 ms
     * give four attempts and at most 750 ms of sleeping. Once no retries are left the failure is
     * only printed and mCamera may stay null.
     */
    private void setupCamera(int retriesLeft, long retryDelayInMs) throws SecurityException {
        try {
            openCamera();
            handlePreviewScaling();
            if (mCamera != null && mHolder != null) {
                // --- attach camera to the view
                attachCamera();
            }

            if (mCameraLayoutDecorators != null) {
                for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                    try {
                        // Each decorator gets the camera's horizontal view angle; a failure in one
                        // decorator is logged and does not stop the loop.
                        decorator.onCameraReady((float) CameraHelper.getCurrentHorizontalViewAngle(mCamera));
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Bogus decorator " + t);
                    }
                }
            }
        } catch (BiometricsException | IOException e) {
            e.printStackTrace();
            if (e.getCause() instanceof SecurityException) {
                Log.w(LOG_TAG, "Camera permissions not granted");
                throw (SecurityException) (e.getCause());
            } else {
                if (retriesLeft > 0) {
                    Log.w(LOG_TAG, "Camera initialization failed. Retrying after " + retryDelayInMs + "ms; retriesLeft:" + retriesLeft);
                    try {
                        Thread.sleep(retryDelayInMs);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    setupCamera(retriesLeft - 1, retryDelayInMs);
                }
            }
        }
    }

    /**
     * Re-attaching picks up a changed orientation before the preview restarts; an IOException from
     * setPreviewDisplay is only printed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(LOG_TAG, "surfaceChanged width: " + w + " height:" + h + " format: " + format + " thread" + Thread.currentThread().getName());

        setHolder(holder);
        try {
            if (mCamera != null && mHolder != null) {
                attachCamera();
                mCamera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reset fields force the next surfaceCreated to recompute rotation, sizes and buffer from
     * scratch.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceDestroyed " + Thread.currentThread().getName());

        closeCamera();

        // reset state
        cameraRotation = NO_ROTATION;
        previewSize = null;
        bufferSize = 0;
        // Clearing the holder keeps setHolder from unregistering a callback from a surface that no
        // longer exists.
        mHolder = null;
        roisFound = false;
        frameDim = false;
    }

    /**
     * Opens the first camera whose facing matches whichCamera and stops searching after it. Any
     * throwable while opening is wrapped in a BiometricsException with the original cause, which
     * setupCamera inspects for SecurityException. No matching camera also ends in a
     * BiometricsException.
     */
    private void openCamera() throws BiometricsException {
        Log.d(LOG_TAG, "openCamera " + Thread.currentThread().getName());
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int c = 0; c < numberOfCameras; c++) {
            Camera.getCameraInfo(c, cameraInfo);
            if (cameraInfo.facing == whichCamera) {
                try {
                    mCamera = Camera.open(c);
                    cameraId = c;
                    mCamera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            // A callback from a camera that is no longer mCamera is stale and
                            // unregisters itself. Eviction sleeps and then reconnects on the
                            // callback's thread; any other error code is logged and closes the camera.
                            if (camera == mCamera) {
                                if (error == Camera.CAMERA_ERROR_EVICTED) {
                                    Log.w(LOG_TAG, "Camera disconnected. Attempting to reclaim in "
                                            + OPEN_CAMERA_RETRY_DELAY_MS + "ms.");
                                    try {
                                        Thread.sleep(OPEN_CAMERA_RETRY_DELAY_MS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        camera.reconnect();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e(LOG_TAG, "Camera error callback code: " + error);
                                    closeCamera();
                                }
                            } else {
                                Log.w(LOG_TAG, "an old camera instance called the error callback!");
                                camera.setErrorCallback(null);
                            }
                        }
                    });

                    // enableShutterSound exists only from API 17; on older devices no manual
                    // shutter sound is enforced.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mEnforceTakePictureSound = !mCamera.enableShutterSound(mSoundOnTakePicture);
                    }
                } catch (Throwable t) {
                    Log.d(LOG_TAG, "Exception opening camera", t);
                    throw new BiometricsException("Unchecked exception when opening camera", t, 100);
                }
                break;
            }
        }

        // Reached when no camera has the wanted facing; setupCamera treats this like any other
        // open failure and retries.
        if (mCamera == null) {
            throw new BiometricsException("Could not acquire camera " + whichCamera, 100);
        }
    }

    /**
     * Clears the engine's static detailed-sampling flag as well as stopping the camera; the next
     * configurePreviewSettings or init allocates a new callback buffer.
     */
    public void closeCamera() {
        DecentralizedBiometricsEngineImpl.startDetailedSampling = false;

        stopCameraPreview();
        bufferRgb = null;
    }

    /**
     * Does nothing without a holder. With the buffered preview callback, frames arrive only into
     * buffers queued through addCallbackBuffer, which is why every sample request calls
     * pushBuffer.
     */
    private void attachCamera() throws IOException {
        Log.d(LOG_TAG, "attachCamera " + Thread.currentThread().getName());

        if (mHolder == null) {
            return;
        }

        // attach camera to the view
        mHolder.addCallback(this);

        if (mCamera != null) {

            // Refreshes cameraInfo for the opened index, because openCamera's scan may have left
            // data from another camera in the object.
            Camera.getCameraInfo(cameraId, cameraInfo);

            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.setPreviewDisplay(mHolder);

            // In portrait, the source rotation is the sensor orientation minus 90, for example 90
            // → 0 with display rotation 90. For the front camera the display rotation is 360 minus
            // the sensor orientation, modulo 360: a 270 sensor gives source 180 and display 90. In landscape,
            // cameraSourceRotation keeps whatever value it already had.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                cameraSourceRotation = cameraInfo.orientation - 90;
                cameraRotation = cameraInfo.orientation;

                if (whichCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraRotation = (360 - cameraInfo.orientation) % 360;
                }

                mCamera.setDisplayOrientation(cameraRotation);
            } else {
                mCamera.setDisplayOrientation(NO_ROTATION);
            }
        }
    }

    /**
     * Detects the preview and picture sizes and applies the preview and picture
     * settings to the camera.
     */
    private void handlePreviewScaling() {
        // Sizes must be detected before the preview and picture settings are configured, since
        // both read previewSize and pictureSize; all changes then go to the camera in one
        // setParameters call.
        DisplayMetrics metrics = DisplayHelper.getDisplayMetrics(mContext);
        int fourfOptimumWidth = 720;
        int fourfOptimumHeight = 1280;

        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;

        int w;
        int h;

        // back camera uses the fixed optimal capture size, front camera the display size
        if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
            w = fourfOptimumWidth;
            h = fourfOptimumHeight;
            detectPreviewSize(w, h);
        } else {
            w = deviceWidth;
            h = deviceHeight;

            detectPreviewSize(w, h);
        }

        Camera.Parameters parameters = mCamera.getParameters();

        configurePreviewSettings(parameters);

        configurePictureSettings(parameters);

        mCamera.setParameters(parameters);
    }

    /**
     * True until the first beginSampling; it gates the one-time torch timer and the capture of
     * originalFlashMode.
     */
    private boolean firstSampling = true;
    private boolean couldNotFindFingers = false;

    /**
     * Runs when firstCall is true, so once per sampling cycle, and batches focus, torch and flash
     * changes into one setParameters call. Focus goes to auto, or to macro when compatibility mode
     * forces it, only if the mode is supported and not already set.
     */
    private void beginSampling() {

        if (!mIndividualCaptureMode) {
            // enforces torch mode for monolithic captures if no hands are found
            // within TORCH_ON_DELAY
            ifNoFingersFoundSetTorchMode();
        }

        Log.d(LOG_TAG, "beginSampling");

        Camera.Parameters params = mCamera.getParameters();

        final Camera.Size largestSize = CameraHelper.getLargestCameraResolution(params);
        // For example, a largest resolution of 4000x3000 gives 1.333.
        sensorAspectRatio = ((float) largestSize.width) / largestSize.height;

        boolean apply = false;
        if (!CompatibilityModes.shouldForceMacroFocusMode()) {
            if (isUsingAutofocus() && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
                    !Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {

                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                apply = true;
            }
        } else {
            if (isUsingAutofocus() && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO) &&
                    !Camera.Parameters.FOCUS_MODE_MACRO.equals(params.getFocusMode())) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                apply = true;
            }
        }

        // setupTorchOrFlash is on the left of the OR so it always runs; with apply first it would
        // be skipped whenever a focus change had already set apply.
        apply = setupTorchOrFlash(params) || apply;

        if (firstSampling) {

            // Read after setupTorchOrFlash may have changed params, and only on the first
            // sampling.
            originalFlashMode = params.getFlashMode();
            firstSampling = false;
        }

        if (apply) {
            mCamera.setParameters(params);
            Log.d(LOG_TAG, "beginSampling applying changed parameters");
        }

        // The flag is cleared before autofocus starts, so at most one initial autofocus is
        // requested per time the flag is set.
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
     * Set the torch mode on the camera in the event that no fingers are found within X seconds
     * of monolithic capture commencing after firstSampling state
     */
    private void ifNoFingersFoundSetTorchMode() {

        //switch the camera torch mode on
        if (firstSampling) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the timer fires: a camera closed in the meantime or regions
                    // already found leave the torch alone.
                    if (!roisFound && mCamera != null) {
                        CameraHelper.setCameraToTorchMode(mCamera);
                        hasSwitched = true;
                    }
                }
            }, TORCH_ON_DELAY);
        }
    }

    /**
     * Nothing in this class sets it to true; beginSampling only reads it and clears it.
     */
    private volatile boolean performInitialAutofocus = false;

    /**
     * In torch battery-saving mode the light turns off after each picture, and firstCall is reset
     * so the next requestSample runs beginSampling again and turns the torch back on.
     */
    private void endSampling() {
        Log.d(LOG_TAG, "endSampling");

        if (mUseTorch && mTorchBatterySaving) {
            CameraHelper.setCameraToFlashModeOff(mCamera);

            firstCall = true;

            Log.d(LOG_TAG, "endSampling toggling endSampling flag to true");
        }
    }

    /**
     * Uses only the first region, rotated by cameraSourceRotation + 90, which in portrait is the
     * sensor orientation. Returns true only when focus or metering areas were written into
     * parameters; a null or empty array leaves parameters unchanged and returns false.
     */
    private boolean setFocusAndMeteringArea(Camera.Parameters parameters, RectF[] rois) {
        boolean focusNeedsChange = false;
        if (rois != null && rois.length > 0) {
            focus_area_debug = rois[0];
            int supportedFocusAreas = parameters.getMaxNumFocusAreas();
            List<Camera.Area> areaOfInterest = new ArrayList<>();

            if (!CompatibilityModes.shouldForceFocusOnCentreOfScreen()) {
                // The normalized rectangle must be in sensor orientation before it is mapped to
                // camera coordinates.
                RectF focusRequest = CameraHelper.rotateNormalizedRect(rois[0],cameraSourceRotation + 90);
                Log.d(LOG_TAG, "Focus request: " + focusRequest + " , rot:" + cameraSourceRotation);

                // map the normalized rect to the camera's -1000..1000 area space
                Rect aoiTranslation = new Rect(
                        ((int) (focusRequest.left*2000f)-1000),
                        ((int) (focusRequest.top*2000f)-1000),
                        ((int) (focusRequest.right*2000f)-1000),
                        ((int) (focusRequest.bottom*2000f)-1000));

                Log.d(LOG_TAG, "Focus Area of interest translation: " + aoiTranslation.flattenToString());

                areaOfInterest.add(new Camera.Area(aoiTranslation, 1));
            } else {
                // Fixed central box covering the middle quarter of each axis (500 of 2000 units),
                // with weight 1.
                Rect aoiTranslation = new Rect(
                        -250,
                        -250,
                        250,
                        250);

                areaOfInterest.add(new Camera.Area(aoiTranslation, 1));
                Log.d(LOG_TAG, "Focus Area of interest translation: " + aoiTranslation.flattenToString());
            }
            // Areas are applied only where the device reports support; otherwise that parameter is
            // left unchanged.
            if (supportedFocusAreas > 0) {
                parameters.setFocusAreas(areaOfInterest);
                focusNeedsChange = true;
                Log.d(LOG_TAG, "Focus support: supportedFocusAreas=" + supportedFocusAreas);
            }

            int supportedMeteringAreas = parameters.getMaxNumMeteringAreas();

            if (supportedMeteringAreas > 0) {
                parameters.setMeteringAreas(areaOfInterest);
                focusNeedsChange = true;
                Log.d(LOG_TAG, "Focus support: supportedMeteringAreas=" + supportedMeteringAreas);
            }

            Log.d(LOG_TAG, "Focus/metering set to: focus=" + (supportedFocusAreas > 0) + ", metering " + (supportedMeteringAreas > 0));
        }
        return focusNeedsChange;
    }

    /**
     * Moves mCamera into a local under the class lock so concurrent callers see null and only one
     * of them releases the camera. Callbacks are cleared at once so no more frames or errors reach
     * this object, while stopPreview and release run later from the view's message queue; any
     * throwable there is only logged.
     */
    private void stopCameraPreview() {
        Log.d(LOG_TAG, "stopCameraPreview " + Thread.currentThread().getName());
        if (mCamera != null) {
            final Camera camera;
            synchronized (SimpleCameraImagingSampler.class) {
                //ensure mCamera does not get destroyed from other threads.
                camera = mCamera;
                mCamera = null;
            }

            if (camera != null) {
                camera.setErrorCallback(null);

                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);

                // stop and release the camera from the view's message queue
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
     * Allocates a buffer only if closeCamera dropped it. Decorator hooks wrap the attachment of
     * this view, and unlike dispatchDraw their exceptions are not caught here. The flash overlay
     * is added last so it is drawn above the preview.
     */
    @Override
    public void init() throws BiometricsException {
        if (bufferRgb == null) {
            bufferRgb = new byte[bufferSize];
        }

        if(mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.preAttachView();
            }
        }

        mDisplayLayout.addView(this);

        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                decorator.postAttachView();
            }
        }

        mDisplayLayout.addView(iv_flashAnimation); // must be added after surface view
    }

    @Override
    public void unInit() {
        removeAttachedViews();
        stopCameraPreview();
    }

    private void removeAttachedViews() {
        // --- remove views
        mDisplayLayout.removeView(this);
        mDisplayLayout.removeView(iv_flashAnimation);
    }

    @Override
    public void startSampling(ISamplingReadyListener<ImageHolder> imagingListener) {
        imagingListener.onSamplingReady(new InternalSamplingKickoffControlListener());
    }

    @Override
    public void startDetailedSampling(IDetailedSamplingReadyListener<ImageHolder, RectF[]> samplingListener) throws BiometricsException {

        changeFlashModeAfterTwoFails();

        detailedSamplingActive = true;
        Log.d(LOG_TAG, "Start detailed sampling");

        if (mCamera != null) {
            samplingListener.onSamplingReady(new IDetailedSampleRequest<ImageHolder, RectF[]>() {
                private volatile boolean firstTime = true;

                @Override
                public void requestSample(RectF[] info, IDetailedSampleAvailableListener<ImageHolder> sampleListener) {
                    if (firstTime) {
                        firstTime = false;
                        detailedSamplingListener = sampleListener;
                        handleTakePicture(info);
                    } else {
                        throw new Error("Oooups! Can only request one picture.");
                    }
                }
            });
        } else {
            throw new BiometricsException("Camera not ready.", 100);
        }
    }

    /**
     * Switches only when the rejection count is exactly 2, no liveness shot has been taken, no
     * earlier switch happened, the scene is above the light threshold and torch is not forced;
     * hasSwitched takes whatever switchFlashMode returns.
     */
    private void changeFlashModeAfterTwoFails() {

        if (numberOfRejections == 2 && !hasTakenFirstLivenessShot && !hasSwitched && CameraHelper.isAboveLightThreshold() && !CompatibilityModes.shouldForceTorchMode()) {

            hasSwitched = CameraHelper.switchFlashMode(mCamera);
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        ImageHolder imageHolder = new ImageHolder();
        imageHolder.data = data;
        imageHolder.format = 0;

        if (imageHolder.format == 0)
            imageHolder.rotation = cameraSourceRotation;
        else {
            Log.e(LOG_TAG, "Unsupported image format.");
        }

        imageHolder.width = previewSize.width;
        imageHolder.height = previewSize.height;
        imageHolder.lux = detectLux();
        imageHolder.horz_fov = (float) CameraHelper.getCurrentHorizontalViewAngle(camera);
        imageHolder.useTorch = mUseTorch;
        imageHolder.sensorAspectRatio = sensorAspectRatio;

        Camera.Parameters cameraParams = camera.getParameters();
        // Local variable that hides the static field of the same name; each frame's torch flag
        // comes from the camera's actual flash mode, not from mUseTorch.
        String currentFlashMode = cameraParams.getFlashMode();

        // flash mode is null on cameras without a flash
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(currentFlashMode)) {
            imageHolder.useTorch = true;
        } else {
            imageHolder.useTorch = false;
        }

        // The flag is cleared before dispatch so only one frame goes to the detailed listener;
        // later frames go back to the regular listener.
        if (mRedirectPreview) {
            //This should only ever be set during detailedSamplings
            mRedirectPreview = false;
            detailedSamplingListener.onSampleAvailable(imageHolder);
        } else {
            sampleAvailableListener.onSampleAvailable(imageHolder);
        }
    }

    /**
     * On the back camera with autofocus, cancels any pending focus, applies the region and flash
     * settings, autofocuses and takes a picture once focus succeeds. Failed focus retries the
     * whole method after 300 ms, or at once if posting fails, and keeps retrying until focus
     * succeeds. Without autofocus the picture is taken at once.
     */
    private void handleTakePicture(final RectF[] rectFs) {
        Log.d(LOG_TAG, "handleTakePicture()");
        if (mCamera != null) {
            if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (isUsingAutofocus()) {
                    try {
                        mCamera.cancelAutoFocus();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    Log.d(LOG_TAG, "Applying ROIs");
                    Camera.Parameters parameters = mCamera.getParameters();
                    if (setFocusAndMeteringArea(parameters, rectFs) || setupFlash(parameters)) {
                        // the flattened comparison is done only after the cheap boolean check
                        Log.d(LOG_TAG, "Camera: " + mCamera.getParameters().flatten());
                        Log.d(LOG_TAG, "Goal: " + parameters.flatten());

                        // Skips setParameters when the flattened camera parameters already match
                        // the goal.
                        if (!mCamera.getParameters().flatten().equals(parameters.flatten())) {
                            mCamera.setParameters(parameters);
                            Log.d(LOG_TAG, "takePicture changed camera parameters");
                        }
                    }

                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                        // Handles only the first callback per autofocus request; any later ones
                        // are just logged.
                        private volatile boolean firstTime = true;

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (firstTime) {
                                firstTime = false;
                                Log.d(LOG_TAG, "Autofocus success ? " + success);
                                if (success) {
                                    takePicture();
                                } else {
                                    if (!postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            Log.w(LOG_TAG, "Failed auto-focus, retrying...");
                                            handleTakePicture(rectFs);
                                        }
                                    }, 300)) {
                                        // The runnable could not run in the message queue. Retry
                                        // immediately
                                        handleTakePicture(rectFs);
                                    }
                                }
                            } else {
                                Log.d(LOG_TAG, "Bogus devicius!");
                            }
                        }
                    });
                } else {
                    Log.w(LOG_TAG, "Manual focus mode!!");
                    takePicture();
                }
            } else {
                // The front camera takes no still picture: the next preview frame is redirected to
                // the detailed listener, and queuing a buffer makes that frame arrive.
                mRedirectPreview = true;
                pushBuffer();
            }
        } else {
            // Thrown from inside requestSample when the camera was closed after
            // startDetailedSampling handed out the request.
            throw new IllegalStateException("Camera not started.");
        }
    }

    /**
     * Determines whether flash mode should be used, based on a previous
     * flash mode switch or on the recorded flash and torch success rates.
     */
    private boolean shouldUseFlashMode() {

        // Forced torch mode always answers no, before any stored counts are read.
        if(CompatibilityModes.shouldForceTorchMode()){
            Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "shouldUseFlashMode:0 false");
            return false;
        }

        // Counts default to 0 when missing; this method only reads them.
        SharedPreferences settings = samplerContext.getSharedPreferences(PREFS, 0);
        int Flash_Successes = settings.getInt("Flash_Successes", 0);
        int Torch_Successes = settings.getInt("Torch_Successes", 0);
        int Flash_Fails = settings.getInt("Flash_Fails", 0);
        int Torch_Fails = settings.getInt("Torch_Fails", 0);

        float FlashSuccessPercentage = 0.0f;
        float TorchSuccessPercentage = 0.0f;

        // After a switch, an original mode of null or "on" answers false and "torch" answers true;
        // any other mode falls through to the success rates.
        if (hasSwitched) {
            // the flash mode was switched, so the original flash mode decides
            if (originalFlashMode == null || originalFlashMode.equals("on")) {

                Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "shouldUseFlashMode:1 false");
                return false;

            } else if (originalFlashMode.equals("torch")) {

                Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "shouldUseFlashMode:2 true");
                return true;
            }
        }

        // only calculate if some results are already recorded
        if (Flash_Successes + Flash_Fails > 0) {
            FlashSuccessPercentage = (float) (Flash_Successes) / (Flash_Successes + Flash_Fails);
        }
        if (Torch_Successes + Torch_Fails > 0) {
            TorchSuccessPercentage = (float) (Torch_Successes) / (Torch_Successes + Torch_Fails);
        }

        // Ties favour flash, so with no recorded results (both 0.0) flash wins. Example: 3 flash
        // successes and 1 fail give 0.75, 1 torch success and 1 fail give 0.5, so the result is
        // true.
        boolean result = FlashSuccessPercentage >= TorchSuccessPercentage;
        Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "shouldUseFlashMode:4 result: " + result);
        return result;
    }

    /**
     * Sets flash-on only when flash is enabled and supported, not already on, and the scene is
     * above the light threshold; returns true only when it changed parameters.
     */
    private boolean setupFlash(Camera.Parameters parameters) {

        List<String> modes = parameters.getSupportedFlashModes();

        if (mUseFlash &&
                modes.contains(Camera.Parameters.FLASH_MODE_ON) &&
                !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON) &&
                CameraHelper.isAboveLightThreshold()) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "setting FLASH mode");
            return true;
        }

        return false;
    }

    /**
     * Returns false when the device lists no flash modes. Torch is chosen unless the scene is
     * bright, flash has the better record and this is a monolithic capture; individual capture
     * mode makes the flash clause false, so it always takes the torch. Because of
     * short-circuiting, shouldUseFlashMode is evaluated only when the scene is above the light
     * threshold. Otherwise it falls back to setupFlash.
     */
    private boolean setupTorchOrFlash(Camera.Parameters parameters) {

        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null) {
            return false;
        }

        if (mUseTorch &&
                modes.contains(Camera.Parameters.FLASH_MODE_TORCH) &&
                !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)
                && !( CameraHelper.isAboveLightThreshold() // IS OUTDOOORS
                && shouldUseFlashMode() // FLASH IS THE BETTER OPTION
                && !mIndividualCaptureMode)
                ) // individual capture mode always uses torch
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "setting TORCH mode");
            return true;
        }
        return setupFlash(parameters);
    }

    /**
     * Sets the rotation recorded for still pictures from the current display rotation and the
     * camera's facing and orientation.
     */
    private void setupCameraRotation(Camera.Parameters parameters) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();

        int correctCameraOrientation = CameraHelper.getCorrectCameraOrientation(rotation, cameraInfo);

        parameters.setRotation(correctCameraOrientation);
    }

    @SuppressWarnings("deprecation")
    private boolean isUsingAutofocus() {
        // Autofocus counts only for a back camera with the autofocus feature that is not in a
        // fixed-focus mode.
        return mHasAutoFocus && !CameraHelper.isFixedFocusMode(mCamera);
    }

    /**
     * The shutter callback gives optional animation, sound and vibration feedback; no raw callback
     * is passed; the final callback builds the holder. The preview is restarted and endSampling
     * runs before the listener gets the picture.
     */
    private void takePicture() {
        Log.d(LOG_TAG, "takePicture() " + mCamera.getParameters().flatten());

        currentFlashMode = mCamera.getParameters().getFlashMode();

        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

                if (mFlashAnimOnTakePicture) {
                    AnimationHelper.startCameraFlashAnimation(mContext, iv_flashAnimation);
                }

                if (mEnforceTakePictureSound && mSoundOnTakePicture) {
                    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    mgr.playSoundEffect(6);
                }

                if (mVibrateOnTakePicture) {
                    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for 300 ms.
                    v.vibrate(300);
                }
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                final ImageHolder imageHolder = makeImageHolderFromPictureData(data);

                // Turns an active torch off and on again with two separate setParameters calls,
                // only when this compatibility mode asks for it.
                if (CompatibilityModes.shouldRestartTorchMode()) {
                    Camera.Parameters temporaryParameters = camera.getParameters();
                    List<String> modes = temporaryParameters.getSupportedFlashModes();
                    if (mUseTorch &&
                            modes != null &&
                            modes.contains(Camera.Parameters.FLASH_MODE_TORCH) &&
                            temporaryParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        temporaryParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(temporaryParameters);
                        temporaryParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(temporaryParameters);
                    }
                }

                // Clears the engine's static flag before the result is delivered to the listener.
                DecentralizedBiometricsEngineImpl.startDetailedSampling = false;

                mCamera.startPreview();

                endSampling();

                detailedSamplingActive = false;

                detailedSamplingListener.onSampleAvailable(imageHolder);
            }
        });
    }

    /**
     * Still-picture holders are tagged with no rotation and the picture size chosen by
     * detectPreviewSize, not the preview size.
     */
    private ImageHolder makeImageHolderFromPictureData(byte[] data) {
        ImageHolder imageHolder = new ImageHolder();
        imageHolder.data = data;
        imageHolder.lux = detectLux();
        imageHolder.useTorch = mUseTorch;
        imageHolder.format = 3;

        if (imageHolder.format == 3) {
            imageHolder.rotation = NO_ROTATION;
        } else if (imageHolder.format == 0) {
            imageHolder.rotation = cameraSourceRotation;
        } else {
            Log.e(LOG_TAG, "Unsupported image format.");
        }

        imageHolder.width = pictureSize.getWidth();
        imageHolder.height = pictureSize.getHeight();

        imageHolder.sensorAspectRatio = sensorAspectRatio;

        imageHolder.horz_fov = (float) CameraHelper.getCurrentHorizontalViewAngle(mCamera);
        return imageHolder;
    }

    /**
     * Queues the single shared buffer, which allows one more preview frame; does nothing after the
     * camera has been closed.
     */
    private void pushBuffer() {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(bufferRgb);
        }
    }

    /**
     * Collapses the reading to two levels: for example 500 lux gives 0, 1500 gives 1, and no
     * reading (-1) gives 1.
     */
    private int detectLux() {

        if (sensedLux == -1) {
            return 1;
        } else {
            if (sensedLux < luxThreshold) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * True means the next requestSample runs beginSampling; endSampling sets it again in torch
     * battery-saving mode.
     */
    private volatile boolean firstCall = true;
    private volatile boolean secondCall = true;

    /**
     * Chooses a preview and a picture size with the same aspect ratio from the camera's supported
     * lists and stores both for the configure methods.
     */
    private void detectPreviewSize(int initialWidth, int initialHeight) {

        Camera.Parameters currentParameters = mCamera.getParameters();

        final Pair<Camera.Size, Camera.Size> optimalSizes = CameraHelper.detectBestPreviewAndFullSizesWithSameAspectRatio(
                currentParameters.getSupportedPreviewSizes(),
                currentParameters.getSupportedPictureSizes());

        previewSize = optimalSizes.first;
        Camera.Size optimalPictureSize = optimalSizes.second;
        pictureSize = new ImageSize(optimalPictureSize.width, optimalPictureSize.height);

        Log.w(LOG_TAG, "Detected optimalPreviewSize: W " + previewSize.width + " x H " + previewSize.height);
        Log.w(LOG_TAG, "optimalPictureSize: W " + optimalPictureSize.width + " x H " + optimalPictureSize.height);
    }

    protected void configurePreviewSettings(Camera.Parameters camParams) {
        camParams.setPreviewFormat(ImageFormat.NV21);
        camParams.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1280 * 720 * 1.5 = 1,382,400
        // bytes.
        bufferSize = (int) (previewSize.height * previewSize.width * (ImageFormat.getBitsPerPixel(camParams.getPreviewFormat()) / 8.0));
        // Replaces any older buffer so the queued buffer always matches the current preview size.
        bufferRgb = new byte[bufferSize];
        Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "settings", "previewSize:" + previewSize.width + "," + previewSize.height);

    }

    protected void configurePictureSettings(Camera.Parameters camParams) {
        if (camParams.getJpegQuality() != DEFAULT_JPEG_QUALITY) {
            camParams.setJpegQuality(DEFAULT_JPEG_QUALITY);
        }

        camParams.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());

        // Sets the rotation applied to still pictures taken with these parameters.
        setupCameraRotation(camParams);

        Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "settings", "pictureSize:" + pictureSize.getWidth() + "," + pictureSize.getHeight());
    }

    /**
     * Unregisters this view from the previous holder before switching, so an old holder sends no
     * further callbacks here.
     */
    private void setHolder(SurfaceHolder mewHolder) {
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }

        mHolder = mewHolder;
    }

    @Override
    public void sampleDim() {
        Log.d(LOG_TAG, "Sample reported as dim. Switch to torch");

        if (mCamera != null) {
            mUseTorch = true;
            CameraHelper.setCameraToTorchMode(mCamera);
            hasSwitched = true;

            Analytics.sendAnalyticsEvents(Analytics.verbosity.DEBUG, "capture", "frame dim:torch on");
        }
    }

    /**
     * Each requestSample replaces the regular listener, runs beginSampling when firstCall is set,
     * and queues one buffer so a single preview frame follows the request.
     */
    private class InternalSamplingKickoffControlListener implements ISampleRequest<ImageHolder> {

        @Override
        public void requestSample(ISampleAvailableListener<ImageHolder> listener) {
            sampleAvailableListener = listener;

            if (firstCall) {
                firstCall = false;
                beginSampling();
            }

            pushBuffer();
        }
    }

}
