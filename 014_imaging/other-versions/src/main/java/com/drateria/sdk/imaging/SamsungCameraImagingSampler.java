/*
 * Shows a camera preview as a SurfaceView inside a given layout and delivers camera frames and
 * still pictures to a biometric sampling engine. The constructor reads the policy, and init()
 * attaches the view, which triggers surfaceCreated: it opens the camera, picks the preview and
 * picture sizes, applies the parameters and binds the preview display; surfaceChanged then starts
 * the preview. Plain sampling hands out a request object, and each request queues the single
 * preallocated preview buffer, so onPreviewFrame fires once per request. A detailed sample is a
 * focused JPEG from takePicture on the back camera, or the next preview frame on the front camera.
 * The volatile mCamera is shared by the UI thread and camera callbacks; stopCameraPreview nulls
 * it, and firstCall links beginSampling and endSampling.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drateria.sdk.core.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.core.biometrics.exception.BiometricsException;
import com.drateria.sdk.imaging.help.CameraHelper;
import com.drateria.sdk.imaging.help.DisplayHelper;
import com.drateria.sdk.imaging.model.ImageHolder;
import com.drateria.sdk.imaging.model.ImageSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera sampler based on the android.hardware.Camera API.
 */
@SuppressWarnings({"deprecation", "NullableProblems"})
public final class SamsungCameraImagingSampler extends SurfaceView implements IBiometricSampler<ImageHolder, RectF[]>, SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String LOG_TAG = SamsungCameraImagingSampler.class.getName();
    // Light level in lux at or above which detectLux reports 1 (bright); readings below it report
    // 0.
    public static final int DEFAULT_LUX_LOWHIGH_EDGE = 1000;
    public static final int NO_ROTATION = 0;
    // A full turn in degrees, used to mirror the front camera's sensor orientation in
    // attachCamera.
    public static final int MAX_ROTATION = 360;
    // JPEG quality that configurePictureSettings forces on every still picture.
    private static final int DEFAULT_JPEG_QUALITY = 100;

    // Facing constant from the policy, compared with CameraInfo.facing in openCamera and used to
    // turn torch, flash, autofocus and the still-picture path on or off.
    private final int whichCamera;

    // Internal state holders.
    private SurfaceHolder mHolder;
    // Volatile because preview, autofocus and error callbacks read it while stopCameraPreview may
    // null it; a null value is how every method here detects a closed camera.
    private volatile Camera mCamera;
    // Reused for each getCameraInfo call; after attachCamera it holds the info of the opened
    // camera, which setupCameraRotation also reads.
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int cameraId;
    // Rotation passed to setDisplayOrientation; it only affects what is drawn on screen.
    private int cameraRotation = 0;
    // Sensor orientation as reported by CameraInfo, stamped on preview frames and used to rotate
    // focus ROIs; it is updated only when attaching in portrait.
    private int cameraSourceRotation = 0;

    // Chosen in detectPreviewSize during surfaceCreated and cleared in surfaceDestroyed;
    // dispatchDraw and onPreviewFrame dereference it, so frames must not arrive before it is set.
    private Camera.Size previewSize;
    // Byte length of one preview frame, computed in configurePreviewSettings; it stays 0 until the
    // surface exists.
    private int bufferSize = 0;
    // Listener of the latest plain sample request; onPreviewFrame uses it unless a detailed sample
    // was redirected.
    private ISampleAvailableListener<ImageHolder> sampleAvailableListener;
    // Set by the single detailed request and used by onPictureTaken or by a redirected preview
    // frame.
    private IDetailedSampleAvailableListener<ImageHolder> detailedSamplingListener;

    private final FrameLayout mDisplayLayout;
    // Full-size overlay that carries the on-screen flash animation; init adds it after this view
    // so it sits on top.
    private ImageView iv_flashAnimation;
    // The only callback buffer handed to the camera; each pushBuffer queues it once, so at most
    // one frame is delivered per push.
    private byte[] bufferRgb;
    private Context mContext;
    private final int luxThreshold;
    // -1 marks that no sensor reading is available, which detectLux treats as bright light.
    private float sensedLux = -1.0f;
    private boolean mUseFlash = false;
    private final boolean mUseTorch;
    private final boolean mHasAutoFocus;
    private final boolean mTorchBatterySaving;
    // True when the camera would not apply the requested shutter-sound setting, so onShutter plays
    // a sound itself when sound is wanted.
    private boolean mEnforceTakePictureSound = false;
    private boolean mSoundOnTakePicture = false;
    private boolean mVibrateOnTakePicture = false;
    private boolean mFlashAnimOnTakePicture = false;

    // Set by handleTakePicture for the front camera so the next preview frame goes to the detailed
    // listener; onPreviewFrame clears it after one use.
    private volatile boolean mRedirectPreview = false;

    // Decorators are drawn in dispatchDraw and notified in surfaceCreated and init; add them
    // before init so preAttachView and postAttachView reach them.
    private List<CameraLayoutDecorator> mCameraLayoutDecorators = new ArrayList<>();
    // Still-picture resolution chosen in detectPreviewSize; configurePictureSettings and
    // makeImageHolderFromPictureData both require it to be set.
    private ImageSize pictureSize = null;

    public void addDecorator(CameraLayoutDecorator decorator) {
        mCameraLayoutDecorators.add(decorator);
    }

    public void addDecorators(List<CameraLayoutDecorator> decorators) {
        mCameraLayoutDecorators.addAll(decorators);
    }

    // Decorators draw first and the children are drawn over them; the save and restoreToCount pair
    // keeps any canvas transforms a decorator applies from leaking. A failing decorator, including
    // one reached while previewSize is still null, is logged and skipped.
    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (mCameraLayoutDecorators != null) {

            int count = canvas.save();

            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.decorate(canvas, previewSize.width, previewSize.height);
                } catch (Throwable throwable) {
                    Log.e(LOG_TAG, "Bogus decorator " + throwable);
                }
            }

            super.dispatchDraw(canvas);

            canvas.restoreToCount(count);

        } else {

            super.dispatchDraw(canvas);

        }
    }


    // The view registers itself as the surface callback, so the surface lifecycle drives opening
    // and closing the camera. The camera facing and all feature flags are fixed here for the life
    // of the object.
    public SamsungCameraImagingSampler(Context context, FrameLayout displayLayout, CameraSamplingPolicy policy) {
        super(context);

        this.mContext=context;

        mDisplayLayout = displayLayout;

        iv_flashAnimation = new ImageView(context);
        iv_flashAnimation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        mHolder = getHolder();
        mHolder.addCallback(this);

        whichCamera = policy.selectCamera();
        luxThreshold = DEFAULT_LUX_LOWHIGH_EDGE;

        // Check user preferences for functionalities.
        boolean torchRequested = policy.useTorch();
        boolean flashRequested = policy.useFlash();
        mSoundOnTakePicture = policy.useShutterSound();
        mVibrateOnTakePicture = policy.useVibration();
        mFlashAnimOnTakePicture = policy.useFlashAnim();
        mTorchBatterySaving = policy.torchModeBatterySaving();

        // Cross check. The app can not ask for flash or torch and expect them to be active for internal camera.
        mUseTorch = (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) && torchRequested;
        // Torch, flash and autofocus are limited to the back camera; flash and autofocus also need
        // the device to report the feature, while torch support is checked later against the
        // supported flash modes.
        mUseFlash = flashRequested && (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        mHasAutoFocus = (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    // Order matters: openCamera must succeed before handlePreviewScaling, which reads the camera
    // parameters, and attachCamera then binds the preview display. If opening fails the exception
    // is only printed and mCamera stays null, so surfaceChanged does nothing.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.d(LOG_TAG, "surfaceCreated " + Thread.currentThread().getName());

        try {
            openCamera();

            handlePreviewScaling();

            if (mCamera != null) {

                attachCamera(holder);

            }

            // per camera decorators might track viewing angle.
            if (mCameraLayoutDecorators != null) {
                // Each decorator gets the camera's horizontal view angle, so it can scale what it
                // draws to the field of view.
                for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                    try {
                        decorator.onCameraReady((float) CameraHelper.getCurrentHorizontalViewAngle(mCamera));
                    } catch (Throwable throwable) {
                        Log.e(LOG_TAG, "Bogus decorator " + throwable);
                    }
                }
            }
        } catch (BiometricsException | IOException e) {
            e.printStackTrace();
        }

    }

    // Rebinds the possibly changed holder and starts the preview through startPreview, which also
    // applies the flash, torch and focus modes.
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        Log.d(LOG_TAG, "surfaceChanged width: " + w + " height:" + h + " format: " + format + " thread" + Thread.currentThread().getName());

        try {
            if (mCamera != null) {
                attachCamera(holder);
                startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // Releases the camera and resets size state so the next surfaceCreated computes everything
    // again; clearing mHolder keeps attachCamera from removing the callback from a stale holder.
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.d(LOG_TAG, "surfaceDestroyed " + Thread.currentThread().getName());

        closeCamera();
        cameraRotation = 0;
        previewSize = null;
        bufferSize = 0;
        mHolder = null;

    }

    // Scans the camera ids and opens the first whose facing matches whichCamera. On API 17 and
    // later, enableShutterSound returns false when the device cannot apply the request, and
    // mEnforceTakePictureSound records that.
    private void openCamera() throws BiometricsException {

        Log.d(LOG_TAG, "openCamera " + Thread.currentThread().getName());

        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == whichCamera) {
                try {
                    mCamera = Camera.open(i);
                    cameraId = i;
                    mCamera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            // Any camera error is logged and the camera is closed.
                            Log.e(LOG_TAG, "Camera error callback: " + error);
                            // A camera error closes the camera; the next surfaceCreated opens it
                            // again.
                            closeCamera();
                        }
                    });
                    if(Build.VERSION.SDK_INT>=17) {
                        mEnforceTakePictureSound = !mCamera.enableShutterSound(mSoundOnTakePicture);
                    }

                } catch (Throwable throwable) {
                    Log.d(LOG_TAG, "Exception opening camera", throwable);
                    // Any failure while opening is wrapped in a BiometricsException with code 100,
                    // the same code used when no camera matches.
                    throw new BiometricsException("Unchecked exception when opening camera", throwable, 100);
                }
                // Stops at the first matching camera, so only one camera is ever opened per call.
                break;
            }
        }

        // Notify the upstream process that we could not acquire the camera.
        if (mCamera == null) {
            // Reached when no camera reports the requested facing, including devices with no
            // cameras.
            throw new BiometricsException("Could not acquire camera " + whichCamera, 100);
        }
    }

    // Closing goes through stopCameraPreview, which both stops the preview and releases the
    // camera; it does nothing if the camera is already null.
    public void closeCamera() {
        stopCameraPreview();
    }


    // Removing before adding keeps the callback from being registered twice on the same holder. In
    // portrait the display turns by the sensor orientation, mirrored for the front camera: a front
    // sensor at 270 gives (360 - 270) % 360 = 90, and a back sensor at 90 gives 90. In landscape
    // no rotation is applied and cameraSourceRotation keeps its previous value.
    private void attachCamera(SurfaceHolder holder) throws IOException {

        Log.d(LOG_TAG, "attachCamera " + Thread.currentThread().getName());

        if (mHolder != null)
            mHolder.removeCallback(this);

        mHolder = holder;
        mHolder.addCallback(this);

        if (mCamera != null) {

            Camera.getCameraInfo(cameraId, cameraInfo);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.setPreviewDisplay(holder);

            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                cameraRotation = cameraSourceRotation = cameraInfo.orientation;
                if (whichCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraRotation = (MAX_ROTATION - cameraSourceRotation) % MAX_ROTATION;
                }
                mCamera.setDisplayOrientation(cameraRotation);
            } else {
                mCamera.setDisplayOrientation(NO_ROTATION);
            }
        }
    }

    // The back camera aims at a fixed 720 x 1280 target and the front camera at the display size.
    // All preview and picture settings are collected in one Parameters object and applied with a
    // single setParameters call, which needs mCamera to be open.
    private void handlePreviewScaling() {
        DisplayMetrics displayMetrics = DisplayHelper.getDisplayMetrics(mContext);
        int fourfOptimumWidth = 720;
        int fourfOptimumHeight = 1280;
        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;

        if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {

            detectPreviewSize(fourfOptimumWidth, fourfOptimumHeight);

        } else {
            detectPreviewSize(deviceWidth, deviceHeight);
        }
        Camera.Parameters parameters = mCamera.getParameters();

        configurePreviewSettings(parameters);
        configurePictureSettings(parameters);

        // activate now.
        mCamera.setParameters(parameters);

    }

    // Runs on the first plain request and again after endSampling resets firstCall. It switches to
    // AUTO focus if supported and turns on torch or flash, and calls setParameters only when
    // something changed.
    private void beginSampling() {

        Log.d(LOG_TAG, "beginSampling");

        Camera.Parameters parameters = mCamera.getParameters();

        boolean dirty = false;

        // turn on autofocus by default
        if (isUsingAutofocus()) {
            // Only switches if the device lists FOCUS_MODE_AUTO; otherwise the current focus mode
            // is kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    dirty = true;
                }
            }
        }

        // turn on whatever is configured
        dirty = setupTorchOrFlash(parameters) || dirty;

        if (dirty) {
            mCamera.setParameters(parameters);
            Log.d(LOG_TAG, "beginSampling applying changed parameters");
        }

        // one-time performance of autofocus on preview if needed.
        if (performInitialAutofocus && isUsingAutofocus()) {
            // The flag is cleared before autoFocus is called, so the initial focus runs at most
            // once.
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

    // When true, beginSampling starts one autofocus pass; it starts as false.
    private volatile boolean performInitialAutofocus = false;

    // Acts only in torch battery-saving mode: it turns a lit torch off and sets firstCall, so the
    // next plain request runs beginSampling again and relights the torch.
    private void endSampling() {
        Log.d(LOG_TAG, "endSampling");
        if (mUseTorch && mTorchBatterySaving) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (mUseTorch && supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    firstCall = true;
                    Log.d(LOG_TAG, "endSampling toggling endSampling flag to true");
                }
            }
        }
    }

    /**
     * Convenience method to translate the ROIs passed by the client to whatever is needed to setup camera focus.
     *
     * @return true if the configuration has been performed (and needs to be marked as changed), false otherwise
     */
    private boolean setFocusAndMeteringArea(Camera.Parameters params, RectF[] rois) {

        // Returns true when a focus or metering area was written into params; null or empty rois
        // leave params unchanged and return false. Only the first ROI is used.
        boolean dirty = false;

        if (rois != null && rois.length > 0) {

            int supportedFocusAreas = params.getMaxNumFocusAreas();
            List<android.hardware.Camera.Area> areaOfInterest = new ArrayList<>();

            // rotate to target system of reference (origin on top-left) (currentRotation: Landscape 0, portrait 90)

            RectF focusRequest = CameraHelper.rotateNormalizedRect(rois[0], cameraSourceRotation);

            // The ROI arrives normalized to [0,1] and is rotated by the sensor orientation into
            // the sensor's frame before it is mapped to camera coordinates.
            Log.d(LOG_TAG, "Focus request: " + focusRequest + " , rot:" + cameraSourceRotation);

            // Transform from standard [0,1] x [0,1] to [-1000,1000]x[-1000,1000].
            Rect aoiTranslation = new Rect((int) (focusRequest.left * 2000.0f) - 1000,
                    (int) (focusRequest.top * 2000.0f) - 1000,
                    (int) (focusRequest.right * 2000.0f) - 1000,
                    (int) (focusRequest.bottom * 2000.0f) - 1000);

            // Each edge maps as value * 2000 - 1000; for example left 0.25 becomes -500 and right
            // 0.75 becomes 500. The area gets weight 1.
            areaOfInterest.add(new Camera.Area(aoiTranslation, 1));

            Log.d(LOG_TAG, "Area of interest translation: " + aoiTranslation.flattenToString());

            // depending on device features
            if (supportedFocusAreas > 0) {
                // Focus and metering areas are set separately, each only where the device reports
                // support for at least one area.
                params.setFocusAreas(areaOfInterest);
                dirty = true;
                Log.d(LOG_TAG, "Focus support: supportedFocusAreas=" + supportedFocusAreas);
            }

            int supportedMeteringAreas = params.getMaxNumMeteringAreas();
            if (supportedMeteringAreas > 0) {
                params.setMeteringAreas(areaOfInterest);
                dirty = true;
                Log.d(LOG_TAG, "Focus support: supportedMeteringAreas=" + supportedMeteringAreas);
            }

            Log.d(LOG_TAG, "Focus/metering set to: " + "focus=" + (supportedFocusAreas > 0) + ", metering " + (supportedMeteringAreas > 0) + " :" + aoiTranslation.flattenToString());
        }

        return dirty;
    }

    // The camera is taken and nulled inside a lock, so only one caller gets the instance to
    // release. Callbacks are detached at once so no more frames or errors arrive; stopPreview and
    // release are posted to the view's message queue, and any throwable there is only logged.
    private void stopCameraPreview() {
        Log.d(LOG_TAG, "stopCameraPreview " + Thread.currentThread().getName());
        if (mCamera != null) {
            final Camera camera;
            synchronized (SimpleCameraImagingSampler.class) {
                camera = mCamera;
                mCamera = null;
            }
            if (camera != null) {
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
                        } catch (Throwable thb) {
                            Log.d(LOG_TAG, "Stop camera ignored throwable: ", thb);
                            // final exception should be contained to this point
                        }
                    }
                });
            }
        }
    }

    // The buffer is allocated only if configurePreviewSettings has not already done so; before
    // surfaceCreated bufferSize is 0, and the empty array is replaced later. Adding this view to
    // the layout triggers surface creation.
    @Override
    public void init() throws BiometricsException {
        if (bufferRgb == null) {
            bufferRgb = new byte[bufferSize];
        }

        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.preAttachView();
                } catch (Throwable throwable) {
                    Log.e(LOG_TAG, "Bogus decorator " + throwable);
                }
            }
        }

        mDisplayLayout.addView(this);

        if (mCameraLayoutDecorators != null) {
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.postAttachView();
                } catch (Throwable throwable) {
                    Log.e(LOG_TAG, "Bogus decorator " + throwable);
                }
            }
        }

        // Added after this view so the flash animation overlay is drawn above the preview.
        mDisplayLayout.addView(iv_flashAnimation);
    }

    // Removing the view destroys the surface, and closeCamera then does nothing if
    // surfaceDestroyed has already closed the camera.
    @Override
    public void unInit() {
        removeAttachedViews();
        closeCamera();
    }

    private void removeAttachedViews() {
        mDisplayLayout.removeView(this);
        mDisplayLayout.removeView(iv_flashAnimation);
    }

    // The request object is handed over at once, even before the camera is open; frames only flow
    // after a request while the camera is set up.
    @Override
    public void startSampling(ISamplingReadyListener imagingListener) {
        imagingListener.onSamplingReady(new InternalSamplingKickoffControlListener());
    }

    // Needs an open camera. The request may be made only once per call, and a second requestSample
    // throws an Error. The listener is stored for onPictureTaken or a redirected preview frame.
    @Override
    public void startDetailedSampling(IDetailedSamplingReadyListener<ImageHolder, RectF[]> samplingListener) throws BiometricsException {
        Log.d(LOG_TAG, "Start detailed sampling");
        if (mCamera != null) {
            samplingListener.onSamplingReady(new IDetailedSampleRequest<ImageHolder, RectF[]>() {
                private volatile boolean firstTime = true;

                @Override
                public void requestSample(RectF[] rois, IDetailedSampleAvailableListener<ImageHolder> listener) {
                    if (firstTime) {
                        firstTime = false;
                        detailedSamplingListener = listener;
                        // the camera is told to focus on the given rectangle
                        handleTakePicture(rois);
                    } else {
                        throw new Error("Oooups! Can only request one picture.");
                    }
                }
            });
        } else {
            // Notify the upstream process that we could not acquire the camera.
            throw new BiometricsException("Camera not ready.", 100);
        }
    }

    // Each call delivers the buffer queued by pushBuffer, so data is the shared bufferRgb array
    // that later frames reuse. Format 0 marks raw NV21 preview frames, tagged with the sensor
    // rotation and the preview size.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        ImageHolder imageHolder = new ImageHolder();
        imageHolder.data = data;
        imageHolder.format = 0;

        if (imageHolder.format == 0) {
            imageHolder.rotation = cameraSourceRotation;
        } else {
            Log.e(LOG_TAG, "Unsupported image format.");

        }
        imageHolder.width = previewSize.width;
        imageHolder.height = previewSize.height;
        imageHolder.lux = detectLux();
        imageHolder.horz_fov = (float) CameraHelper.getCurrentHorizontalViewAngle(camera);

        // a detailed sample was requested from the preview stream
        if (mRedirectPreview) {
            mRedirectPreview = false;
            // One redirected frame goes to the detailed listener; later frames go back to the
            // plain listener.
            detailedSamplingListener.onSampleAvailable(imageHolder);
        } else {
            sampleAvailableListener.onSampleAvailable(imageHolder);
        }

    }


    // With the back camera and autofocus, the preview is stopped, flash, torch and macro modes and
    // the ROIs are applied, the preview restarts and autofocus runs before the picture. Without
    // autofocus the picture is taken at once. The front camera instead redirects the next preview
    // frame, so its detailed sample is an NV21 frame, not a JPEG.
    private void handleTakePicture(RectF[] rois) {

        Log.d(LOG_TAG, "handleTakePicture()");
        if (mCamera != null) {

            if (whichCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {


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

                    Camera.Parameters cameraParameters = mCamera.getParameters();

                    setFocusAndMeteringArea(mCamera.getParameters(), rois);

                    // Because of ||, setupFlash runs only when no focus or metering area was
                    // written.
                    boolean dirty = setFocusAndMeteringArea(cameraParameters, rois) || setupFlash(cameraParameters);
                    if (dirty) {
                        // takePicture asks to change some camera parameters before proceeding.
                        if (!mCamera.getParameters().flatten().equals(cameraParameters.flatten())) {
                            mCamera.setParameters(cameraParameters);
                            Log.d(LOG_TAG, "takePicture changed camera parameters");
                        }
                    }
                    mCamera.startPreview();
                    Log.d(LOG_TAG, "Start preview");


                    // A failed focus reuses the same callback, so focusing repeats with no limit
                    // until it succeeds and the picture is taken.
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                takePicture();
                            } else {
                                Log.d(LOG_TAG, "AutoFocus fail");
                                camera.autoFocus(this);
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

    // Requires both the feature flag from the constructor and a focus mode the helper does not
    // treat as fixed.
    private boolean isUsingAutofocus() {
        return mHasAutoFocus && !CameraHelper.isFixedFocusMode(mCamera);
    }

    // The shutter callback plays the optional animation, sound and vibration; the raw callback is
    // null and the JPEG callback builds the sample. The preview is restarted and endSampling runs
    // before the listener is called. The vibration lasts 300 ms.
    private void takePicture() {

        Log.d(LOG_TAG, "takePicture() " + mCamera.getParameters().flatten());

        mCamera.takePicture(new Camera.ShutterCallback() {

            @Override
            public void onShutter() {
                // play animation on screen
                if (mFlashAnimOnTakePicture) {
                    AnimationHelper.startCameraFlashAnimation(mContext, iv_flashAnimation);
                }

                // play shutter sound if preference is set and camera couldn't enforce it
                if (mEnforceTakePictureSound && mSoundOnTakePicture) {
                    AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    audio.playSoundEffect(6);
                }

                // Vibrate phone on shutter
                if (mVibrateOnTakePicture){
                    Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(150+150);
                }

            }
        }, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                ImageHolder imageHolder = makeImageHolderFromPictureData(data);

                startPreview();
                endSampling();

                detailedSamplingListener.onSampleAvailable(imageHolder);

            }

        });

    }

    // Sets flash off, turns the torch on if requested, sets autofocus mode and a hidden parameter.
    // A RuntimeException while setting parameters is logged and the preview still starts; with no
    // camera it returns early.
    private void startPreview() {

        try {
            if (mCamera != null) {

                CameraHelper.setCameraToFlashModeOff(mCamera);
                if (mUseTorch) {
                    CameraHelper.setCameraToTorchMode(mCamera);
                }
                CameraHelper.setCameraToAutoFocus(mCamera);

                Camera.Parameters pam = mCamera.getParameters();
                CameraHelper.setHiddenParameter(pam, "zsl-values", "zsl", "on");
                mCamera.setParameters(pam);
            } else {
                Log.d(LOG_TAG, "mCamera is null");
                return;
            }
        } catch (RuntimeException r) {
            Log.e("startPreview", "camera param assign fail");
            r.printStackTrace();
        }

        mCamera.startPreview();
    }

    // Format 3 marks JPEG still data; its rotation is 0 because the orientation is requested
    // through Parameters.setRotation in setupCameraRotation. The size comes from pictureSize, not
    // from the preview.
    private ImageHolder makeImageHolderFromPictureData(byte[] data) {
        ImageHolder imageHolder = new ImageHolder();
        imageHolder.data = data;
        imageHolder.lux = detectLux();
        imageHolder.format = 3;

        if (imageHolder.format == 3) {
            imageHolder.rotation = NO_ROTATION;
        } else if (imageHolder.format == 0) {
            imageHolder.rotation = cameraSourceRotation;
        } else {
            //noinspection ConstantConditions
            Log.e(LOG_TAG, "Unsupported image format.");
        }

        imageHolder.width = pictureSize.getWidth();
        imageHolder.height = pictureSize.getHeight();

        return imageHolder;
    }

    // Each call queues the one buffer, allowing exactly one more onPreviewFrame.
    private void pushBuffer() {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(bufferRgb);
        }
    }

    // For example sensedLux 500 is below 1000 and gives 0, while 1500 gives 1.
    private int detectLux() {
        if (sensedLux == -1f) {
            return 1; // assume high when we do not have real values from the sensor
        } else {
            return sensedLux < luxThreshold ? 0 : 1;
        }
    }

    // True while the next plain request must run beginSampling; set false on that request and true
    // again by endSampling.
    private volatile boolean firstCall = true;


    // The preview size is the supported size the helper judges closest to the target, and the
    // picture size is picked for a 16:9 aspect; both need mCamera open.
    private void detectPreviewSize(int width, int height) {

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size detectedBestSize = CameraHelper.detectIdealPreviewSize(params.getSupportedPreviewSizes(), width, height);

        this.previewSize = detectedBestSize;
        Log.w(LOG_TAG,"Detected optimalPreviewSize: W " + detectedBestSize.width + " x H " + detectedBestSize.height);

        Camera.Size optimalPictureSize = CameraHelper.determineCameraResolutionCamera1(params.getSupportedPictureSizes(), 16d/9);
        pictureSize = new ImageSize(optimalPictureSize.width, optimalPictureSize.height);

        Log.w(LOG_TAG,"optimalPictureSize: W " + optimalPictureSize.width + " x H " + optimalPictureSize.height);

    }

    // NV21 uses 12 bits per pixel, so a 1280 x 720 preview needs 1280 * 720 * 12 / 8 = 1,382,400
    // bytes; the buffer must match the frame size for callbacks to fill it.
    protected void configurePreviewSettings(Camera.Parameters parameters) {

        // Set fixed image format to NV21.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        // Setup the buffer to receive callbacks.
        bufferSize = (int) (previewSize.height * previewSize.width * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0));
        bufferRgb = new byte[bufferSize];

    }

    // configurePictureSettings must follow detectPreviewSize, because it reads pictureSize.
    protected void configurePictureSettings(Camera.Parameters parameters) {
        // pictures should have the best possible quality
        if (parameters.getJpegQuality() != DEFAULT_JPEG_QUALITY) {
            parameters.setJpegQuality(DEFAULT_JPEG_QUALITY);
        }

        // pre-selected picture resolution
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());

        // Configure rotation.
        setupCameraRotation(parameters);
    }

    // The helper's correction is shifted back by 90 and wrapped into [0, 360): 0 becomes (0 - 90 +
    // 360) % 360 = 270, and 180 becomes 90.
    private void setupCameraRotation(Camera.Parameters parameters) {

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int currentRotation = windowManager.getDefaultDisplay().getRotation();

        int cameraRotationCorrection = CameraHelper.getCorrectCameraOrientation(currentRotation, cameraInfo);

        // rotation depends on startup orientation
        cameraRotationCorrection = (cameraRotationCorrection - 90 + 360) % 360;

        parameters.setRotation(cameraRotationCorrection);

    }

    // Turns flash on only when it was requested, the ON mode is supported and it is not already
    // on; it returns whether the parameters changed.
    private boolean setupFlash(Camera.Parameters parameters) {
        boolean dirty = false;
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (mUseFlash && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) && !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            dirty = true;
            Log.d(LOG_TAG, "Setting flash mode ON");
        }
        return dirty;
    }

    // A null mode list means the device has no flash, and nothing changes. Torch wins when it is
    // requested and supported; otherwise flash is tried.
    private boolean setupTorchOrFlash(Camera.Parameters parameters) {
        boolean dirty = false;
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null) { // no flash device side
            // if torch is requested, supported and not yet active, prepare it
            if (mUseTorch && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                dirty = true;
                Log.d(LOG_TAG, "Setting flash mode TORCH");
            } else {
                // otherwise fall back to flash (might have to be activated here)
                dirty = setupFlash(parameters);
            }
        }
        return dirty;
    }

    // Each request replaces the plain listener, runs beginSampling only while firstCall is set,
    // then queues the buffer so exactly one preview frame follows.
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
