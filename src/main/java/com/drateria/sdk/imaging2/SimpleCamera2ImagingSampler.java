/*
 * Opens the camera that faces the way the policy asks once this view's surface exists, and streams
 * a repeating preview to the screen and to a YUV reader. Each plain sample request gets the next
 * preview frame, converted to NV21. A detailed request on a back camera first focuses and meters
 * on the engine's region, retrying failed focus with growing delays, then takes a JPEG still; the
 * picture listener ends sampling and delivers it. On a front camera the next preview frame is
 * redirected to the detailed listener instead. Camera, session, capture and reader callbacks all
 * run on the main-looper handler and share the torch state, the request flags and the session.
 */
package com.drateria.sdk.imaging2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.core.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.imagingcore.CameraLayoutDecorator;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.help.CameraHelper;
import com.drateria.sdk.imagingcore.help.DisplayHelper;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple imaging sampler for the camera2 API: preview frames from a YUV ImageReader (given as
 * NV21), the detailed sample a JPEG still focused and metered on the region the engine gives.
 * Camera callbacks and both readers run on the main looper.
 */
public class SimpleCamera2ImagingSampler extends SurfaceView implements IBiometricSampler<ImageHolder, RectF[]>,
        SurfaceHolder.Callback, ISamplingMessageListener {

    private static final String LOG_TAG = SimpleCamera2ImagingSampler.class.getName();
    /**
     * Quality on the 1–100 scale of CaptureRequest.JPEG_QUALITY; captureStill narrows it to a
     * byte.
     */
    private static final int DEFAULT_JPEG_QUALITY = 90;
    /**
     * Most images each reader can have acquired at once; both listeners close their image before
     * returning, so a slot is always freed for the next frame.
     */
    private static final int MAX_IMAGES = 2;

    protected final boolean mUseTorch;
    protected final boolean mUseFlash;
    /**
     * When true, endSampling turns the torch off after each still and re-arms firstCall, so the
     * next plain sample request turns it back on.
     */
    private final boolean mTorchBatterySaving;
    /**
     * Camera API v1 facing constant from the policy; takePicture uses it to choose the still or
     * the redirected-preview path, and configureOutputs puts it in a CameraInfo.
     */
    private final int mWhichCamera;
    /**
     * Total focus attempts, not extra ones: a retry is scheduled only while retriesLeft > 1, so 3
     * gives at most three attempts.
     */
    private final int mMaxRetries;
    /**
     * Wait before the first focus retry; each later wait is the previous one times mRetryFactor,
     * e.g. 500 ms with a factor of 2 gives waits of 500 and then 1000 ms.
     */
    private final long mRetryDelay;
    private final float mRetryFactor;

    private final Context mContext;
    private final FrameLayout mDisplayLayout;
    private final ImageView ivFlashAnimation;
    private final CameraSamplingPolicy mCameraPolicy;
    private final CameraManager mCameraManager;
    /**
     * The camera, session and capture callbacks and both reader listeners are all given this
     * handler, so they run one at a time on the main thread.
     */
    private final Handler mHandler;
    private final List<CameraLayoutDecorator> mCameraLayoutDecorators = new ArrayList<>();

    /**
     * Stays null when listing fails or no camera faces the requested way; surfaceCreated then
     * reports ERROR_SENSOR_NOT_FOUND.
     */
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    /**
     * Only ever set for a back camera; it also requires CONTROL_AF_MODE_AUTO, the mode takePicture
     * triggers.
     */
    private boolean mHasAutoFocus;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Both readers are made in configureOutputs when the device opens and are closed and nulled in
     * closeCamera.
     */
    private ImageReader mPreviewReader;
    private ImageReader mPictureReader;
    /**
     * Null until the outputs are configured and again after closeCamera; dispatchDraw runs the
     * decorators only while it is set.
     */
    private Size mPreviewSize;
    private Size mPictureSize;
    /**
     * Rotation reported with every sample, and used to turn the engine's region into sensor
     * orientation before metering.
     */
    private int mCameraSourceRotation;
    /**
     * Written into JPEG_ORIENTATION of each still.
     */
    private int mJpegOrientation;
    /**
     * Horizontal field of view in degrees, reported with every sample and given to the decorators.
     */
    private float mHorzFov;

    private ISamplerErrorListener mErrorListener;
    private ISampleAvailableListener<ImageHolder> mSampleAvailableListener;
    private IDetailedSampleAvailableListener<ImageHolder> mDetailedSamplingListener;
    private float mSensedLux = -1;
    private boolean mIsRightHand = false;
    /**
     * True until the first plain request of a sampling round; volatile since the engine's
     * requestSample and the main-looper listeners both touch it.
     */
    private volatile boolean firstCall = true;
    /**
     * Raised once per request and cleared by the preview listener when it delivers a frame, so
     * each request gets exactly one frame and all others are dropped.
     */
    private volatile boolean mFrameRequested = false;
    private volatile boolean mRedirectPreview = false;
    /**
     * Current torch state; every preview and region request copies it into FLASH_MODE, so changing
     * it takes effect only when a new request is sent.
     */
    private boolean mTorchOn = false;
    /**
     * True from the focus trigger until its first locked result; the focus callback ignores
     * results while it is false, so later results of the repeating request never start a second
     * still.
     */
    private boolean mFocusing = false;

    public SimpleCamera2ImagingSampler(Context context, FrameLayout cameraLayout, CameraSamplingPolicy policy) {
        super(context);
        Log.d("CAM", "Camera 2 Image Sampler");
        mContext = context;
        mDisplayLayout = cameraLayout;
        mCameraPolicy = policy;
        mHandler = new Handler(context.getMainLooper());
        ivFlashAnimation = new ImageView(context);
        // Full-size overlay that init adds after this view, so the capture effect of the policy is
        // drawn above the preview.
        ivFlashAnimation.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The camera is opened only from surfaceCreated, once the surface it streams into exists.
        getHolder().addCallback(this);

        mWhichCamera = policy.selectCamera();
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The policy names the camera with the Camera API v1 constants.
        int facing = mWhichCamera == Camera.CameraInfo.CAMERA_FACING_BACK ?
                CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        // Keeps the first camera whose LENS_FACING matches; ids with no facing value are skipped.
        try {
            for (String cameraId : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    mCameraId = cameraId;
                    mCharacteristics = characteristics;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "Could not list the cameras", e);
        }
        // True only when a camera was found, which is also when mCharacteristics is non-null, so
        // the lookups below never run without characteristics.
        boolean back = mCameraId != null && facing == CameraCharacteristics.LENS_FACING_BACK;
        Boolean flashAvailable = back ? mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        // The torch and the flash are only ever used on a back camera that has a flash unit.
        mUseTorch = policy.useTorch() && flashAvailable != null && flashAvailable;
        mUseFlash = policy.useFlash() && flashAvailable != null && flashAvailable;
        if (back) {
            int[] afModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            Float minimumFocusDistance = mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // A minimum focus distance of 0 diopters is a fixed-focus lens.
            mHasAutoFocus = afModes != null && minimumFocusDistance != null && minimumFocusDistance > 0.0f
                    && contains(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO);
        }
        mTorchBatterySaving = policy.torchModeBatterySaving();
        mMaxRetries = policy.autofocusMaxRetriesCount();
        mRetryDelay = policy.autofocusRetryDelay();
        mRetryFactor = policy.autofocusRetryDelayFactor();
    }

    /**
     * Decorators added after init miss the attach hooks init has already run.
     */
    public void addDecorators(List<CameraLayoutDecorator> cameraLayoutDecorators) {
        this.mCameraLayoutDecorators.addAll(cameraLayoutDecorators);
    }

    /**
     * Decorators draw over the preview only once its size is known, each getting the preview width
     * and height. A decorator that throws is logged and skipped so the rest still draw. A true
     * result from any decorator means the canvas state was changed, and the canvas is then
     * restored to the count saved before the loop.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mPreviewSize != null) {
            int saveCount = canvas.save();
            boolean saved = false;
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    // decorate comes before || so it is called for every decorator even after an
                    // earlier one returned true.
                    saved = decorator.decorate(canvas, mPreviewSize.getWidth(), mPreviewSize.getHeight()) || saved;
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
     * Whether the still is lit by the flash: here when the policy asks for the flash and not the
     * torch; a still taken while the torch is on keeps the torch.
     */
    protected boolean flashOnPicture() {
        return mUseFlash && !mUseTorch;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(LOG_TAG, "surfaceCreated");
        if (mCameraId == null) {
            mErrorListener.onError(ERROR_SENSOR_NOT_FOUND);
            return;
        }
        try {
            mCameraManager.openCamera(mCameraId, mStateCallback, mHandler);
        } catch (SecurityException se) {
            Log.w(LOG_TAG, "Camera permissions not granted");
            mErrorListener.onError(ERROR_SENSOR_UNAVAILABLE);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(LOG_TAG, "Exception opening the camera", e);
            mErrorListener.onError(ERROR_SENSOR_MALFUNCTION);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

    }

    /**
     * Closing here means the camera is opened again from scratch on the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(LOG_TAG, "surfaceDestroyed");
        closeCamera();
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            try {
                configureOutputs();
                mCameraDevice.createCaptureSession(Arrays.asList(getHolder().getSurface(),
                        mPreviewReader.getSurface(), mPictureReader.getSurface()), mSessionCallback, mHandler);
            } catch (CameraAccessException | RuntimeException e) {
                Log.e(LOG_TAG, "Exception configuring the camera", e);
                mErrorListener.onError(ERROR_SENSOR_MALFUNCTION);
                return;
            }
            for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
                try {
                    decorator.onCameraReady(mHorzFov);
                } catch (Throwable th) {
                    Log.e(LOG_TAG, "Bogus decorator " + th);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            if (cameraDevice == mCameraDevice) {
                mCameraDevice = null;
                mErrorListener.onError(ERROR_SENSOR_LOST);
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(LOG_TAG, "Camera device error " + error);
            cameraDevice.close();
            if (cameraDevice == mCameraDevice) {
                mCameraDevice = null;
                mErrorListener.onError(ERROR_SENSOR_DIED);
            }
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (mCameraDevice == null) {
                return;
            }
            mCaptureSession = session;
            startPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            mErrorListener.onError(ERROR_SENSOR_MALFUNCTION);
        }
    };

    /**
     * Picks the picture size (the 4F choice among the JPEG sizes) and the preview size of the
     * same aspect ratio nearest 1280x720, and makes the readers of both.
     */
    private void configureOutputs() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Rect> pictureSizes = new ArrayList<>();
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            pictureSizes.add(new Rect(0, 0, size.getWidth(), size.getHeight()));
        }
        // CameraHelper chooses among the JPEG sizes, with a 16:9 target ratio.
        Rect picture = CameraHelper.determineCameraResolution(pictureSizes, 16.0 / 9.0);
        mPictureSize = new Size(picture.width(), picture.height());
        Size[] previewSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        // Fallback when no YUV size shares the picture's aspect ratio.
        mPreviewSize = previewSizes[0];
        long optimumArea = (long) CameraHelper.FOURF_PREVIEW_OPTIMUM_WIDTH * CameraHelper.FOURF_PREVIEW_OPTIMUM_HEIGHT;
        long bestDiff = Long.MAX_VALUE;
        for (Size size : previewSizes) {
            // Ratios are compared by cross-multiplying in long: for a 4000x2250 picture, 1920x1080
            // passes since 1920*2250 = 1080*4000 = 4320000, while 640x480 fails (1440000 against
            // 1920000). Among the passing sizes the area nearest the optimum wins.
            long diff = Math.abs((long) size.getWidth() * size.getHeight() - optimumArea);
            // same aspect ratio as the picture, so the region found on the preview lies on the still
            if ((long) size.getWidth() * picture.height() == (long) size.getHeight() * picture.width() && diff < bestDiff) {
                bestDiff = diff;
                mPreviewSize = size;
            }
        }
        Log.d(LOG_TAG, "Preview " + mPreviewSize + ", picture " + mPictureSize);
        // Fixes the surface buffer to the preview size, so the screen stream has the chosen size.
        getHolder().setFixedSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        int sensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int displayRotation = DisplayHelper.getDisplayRotation(mContext);
        // Samples carry the rotation from getJPEGOrientation, while the still's JPEG orientation
        // comes from the v1-based helper fed with a CameraInfo built from the camera2 facing and
        // sensor orientation.
        mCameraSourceRotation = CameraHelper.getJPEGOrientation(displayRotation, sensorOrientation);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = mWhichCamera;
        cameraInfo.orientation = sensorOrientation;
        mJpegOrientation = CameraHelper.getCorrectCameraOrientation(displayRotation, cameraInfo);
        SizeF physicalSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float focalLength = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        // Field of view = 2·atan(w / 2f) from the first focal length: a 5.6 mm wide sensor with a
        // 4.0 mm lens gives 2·atan(0.7) ≈ 1.2215 rad ≈ 70.0 degrees.
        mHorzFov = (float) Math.toDegrees(2 * Math.atan(physicalSize.getWidth() / (2 * focalLength)));

        mPreviewReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                ImageFormat.YUV_420_888, MAX_IMAGES);
        mPreviewReader.setOnImageAvailableListener(mPreviewListener, mHandler);
        mPictureReader = ImageReader.newInstance(mPictureSize.getWidth(), mPictureSize.getHeight(),
                ImageFormat.JPEG, MAX_IMAGES);
        mPictureReader.setOnImageAvailableListener(mPictureListener, mHandler);
    }

    /**
     * (Re)starts the repeating preview into the screen and the preview reader, lit by the torch
     * while sampling when the policy asks for it.
     */
    private void startPreview() {
        // A torch change before the session is configured only updates mTorchOn; onConfigured
        // later starts the preview with that value.
        if (mCaptureSession == null) {
            return;
        }
        try {
            // The request is rebuilt each time, so it picks up the current mTorchOn. Setting it
            // replaces any repeating request, including the screen-only focus request of
            // takePicture, so preview frames reach the reader again.
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(getHolder().getSurface());
            builder.addTarget(mPreviewReader.getSurface());
            // Continuous focus only when AUTO support was found; fixed-focus lenses keep the
            // template's mode.
            if (mHasAutoFocus) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, mTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            mCaptureSession.setRepeatingRequest(builder.build(), null, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(LOG_TAG, "Exception starting the preview", e);
            mErrorListener.onError(ERROR_SENSOR_MALFUNCTION);
        }
    }

    private void beginSampling() {
        Log.d(LOG_TAG, "beginSampling");
        // The preview is restarted only when the torch actually changes state.
        if (mUseTorch && !mTorchOn) {
            mTorchOn = true;
            startPreview();
        }
    }

    private void endSampling() {
        Log.d(LOG_TAG, "endSampling");
        // The torch is turned off between captures only in battery-saving mode; the next sample
        // request turns it back on.
        if (mTorchOn && mTorchBatterySaving) {
            mTorchOn = false;
            firstCall = true;
        }
        // Restarting the preview here also ends the focus-phase repeating request, which fed only
        // the screen, so plain sampling gets frames again.
        startPreview();
    }

    private void closeCamera() {
        // Cleared first so a late focus result from the closing session cannot start a still.
        mFocusing = false;
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewReader != null) {
            mPreviewReader.close();
            mPreviewReader = null;
        }
        if (mPictureReader != null) {
            mPictureReader.close();
            mPictureReader = null;
        }
        // Stops dispatchDraw from running the decorators until the camera is configured again.
        mPreviewSize = null;
    }

    //////////////////ISampler Implementation methods go below//////////////////////
    @Override
    public void init(ISamplerErrorListener listener) {
        // The error listener must be set here, before the view is added, since adding it leads to
        // surfaceCreated and the camera callbacks that report errors. Decorators see
        // preAttachView, then the view is added, then postAttachView.
        mErrorListener = listener;
        for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
            decorator.preAttachView();
        }
        mDisplayLayout.addView(this);
        for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
            decorator.postAttachView();
        }
        //always add flash view
        mDisplayLayout.addView(ivFlashAnimation);
    }

    @Override
    public void uninit() {
        for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
            decorator.preDetachView();
        }
        mDisplayLayout.removeView(this);
        mDisplayLayout.removeView(ivFlashAnimation);
        for (CameraLayoutDecorator decorator : mCameraLayoutDecorators) {
            decorator.postDetachView();
        }
        closeCamera();
    }

    @Override
    public void startSampling(ISamplingReadyListener<ImageHolder> readyListener) {
        readyListener.onSamplingReady(new ISampleRequest<ImageHolder>() {
            @Override
            public void requestSample(ISampleAvailableListener<ImageHolder> sampleListener) {
                mSampleAvailableListener = sampleListener;
                if (firstCall) {
                    firstCall = false;
                    beginSampling();
                }
                // Each request yields the next preview frame, and only that one.
                mFrameRequested = true;
            }
        });
    }

    @Override
    public void startDetailedSampling(IDetailedSamplingReadyListener<ImageHolder, RectF[]> readyListener) {
        Log.d(LOG_TAG, "Start detailed sampling");
        if (mCaptureSession != null) {
            readyListener.onSamplingReady(new IDetailedSampleRequest<ImageHolder, RectF[]>() {
                // Per request object, unlike the sampler-wide flags.
                private volatile boolean firstTime = true;

                @Override
                public void requestSample(RectF[] easyFinger,
                                          IDetailedSampleAvailableListener<ImageHolder> detailedSampleAvailableListener) {
                    if (firstTime) {
                        firstTime = false;
                        mDetailedSamplingListener = detailedSampleAvailableListener;
                        takePicture(easyFinger, mMaxRetries, mRetryDelay);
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

    private final ImageReader.OnImageAvailableListener mPreviewListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The latest frame replaces any older queued one, and each frame is closed in finally
            // even when nobody asked for it, so the reader never runs out of slots.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                if (!mFrameRequested) {
                    return;
                }
                mFrameRequested = false;
                // Pixels are copied to NV21 before the finally closes the image, and the holder
                // takes its size from the frame.
                ImageHolder imageHolder = new ImageHolder.Builder()
                        .data(toNV21(image))
                        .lux(CameraHelper.detectLux(mSensedLux))
                        .format(ImageHolder.IMAGE_FORMAT_YUV)
                        .rotation(mCameraSourceRotation)
                        .width(image.getWidth())
                        .height(image.getHeight())
                        .horzFov(mHorzFov)
                        .useTorch(mTorchOn)
                        .build();
                // Set only by the front-camera path of takePicture: that frame is the detailed one.
                if (mRedirectPreview) {
                    mRedirectPreview = false;
                    mDetailedSamplingListener.onSampleAvailable(imageHolder);
                } else {
                    mSampleAvailableListener.onSampleAvailable(imageHolder);
                }
            } finally {
                image.close();
            }
        }
    };

    private final ImageReader.OnImageAvailableListener mPictureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each still is read in order; a JPEG has its bytes in plane 0, copied here before the
            // image is closed.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            byte[] bytes;
            try {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            } finally {
                image.close();
            }
            // Torch state is read before endSampling may turn it off, so the holder tells the
            // lighting the still was taken under.
            boolean torchOn = mTorchOn;
            // The preview is restored before the picture is delivered.
            endSampling();
            mDetailedSamplingListener.onSampleAvailable(new ImageHolder.Builder()
                    .data(bytes)
                    .lux(CameraHelper.detectLux(mSensedLux))
                    .format(ImageHolder.IMAGE_FORMAT_JPG)
                    .rotation(mCameraSourceRotation)
                    .width(mPictureSize.getWidth())
                    .height(mPictureSize.getHeight())
                    .horzFov(mHorzFov)
                    .useTorch(torchOn)
                    .build());
        }
    };

    private void takePicture(final RectF[] easyFinger, final int retriesLeft, final long retryDelay) {
        Log.d(LOG_TAG, "takePicture()");
        // A session is required here; after a delayed retry the caller checks it first, so that
        // path never throws.
        if (mCaptureSession == null) {
            throw new IllegalStateException("Camera not started.");
        }
        if (mWhichCamera != Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The front camera takes no still: the next preview frame is the detailed sample.
            mRedirectPreview = true;
            mFrameRequested = true;
            return;
        }
        try {
            if (mHasAutoFocus) {
                // Focus on the region first; the still is taken once focus locks.
                mFocusing = true;
                // The focus request feeds only the screen. The idle copy is built before
                // AF_TRIGGER_START is set, so the repeating request carries no trigger while the
                // single capture starts one scan.
                CaptureRequest.Builder builder = createRegionRequest(CameraDevice.TEMPLATE_PREVIEW, easyFinger);
                builder.addTarget(getHolder().getSurface());
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                CaptureRequest idle = builder.build();
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                // The callback watches both the repeating idle request and the trigger capture, so
                // it sees a result for every frame until focus locks; mFocusing lets only the
                // first locked state act.
                CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (!mFocusing || afState == null) {
                            return;
                        }
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                            mFocusing = false;
                            captureStill(easyFinger);
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            mFocusing = false;
                            if (retriesLeft > 1) {
                                Log.w(LOG_TAG, "Failed auto-focus, retrying...");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A retry is skipped when the camera closed during the
                                        // wait.
                                        if (mCaptureSession != null) {
                                            takePicture(easyFinger, retriesLeft - 1, (long) (retryDelay * mRetryFactor));
                                        }
                                    }
                                }, retryDelay);
                            } else {
                                mErrorListener.onError(ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE);
                            }
                        }
                    }
                };
                mCaptureSession.setRepeatingRequest(idle, focusCallback, mHandler);
                mCaptureSession.capture(builder.build(), focusCallback, mHandler);
            } else {
                Log.w(LOG_TAG, "Manual focus mode!!");
                captureStill(easyFinger);
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(LOG_TAG, "Exception taking the picture", e);
            mErrorListener.onError(ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE);
        }
    }

    private void captureStill(RectF[] easyFinger) {
        try {
            CaptureRequest.Builder builder = createRegionRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, easyFinger);
            // The still feeds only the picture reader, so its frame never reaches the plain
            // sampling listener.
            builder.addTarget(mPictureReader.getSurface());
            if (mHasAutoFocus) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) DEFAULT_JPEG_QUALITY);
            builder.set(CaptureRequest.JPEG_ORIENTATION, mJpegOrientation);
            mCaptureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    // Runs the policy's capture effect, with the flash overlay, as exposure
                    // starts.
                    CameraHelper.enforceCameraPolicy(mContext, mCameraPolicy, ivFlashAnimation);
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    Log.w(LOG_TAG, "Still capture failed, reason " + failure.getReason());
                    mErrorListener.onError(ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE);
                }
            }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(LOG_TAG, "Exception capturing the still", e);
            mErrorListener.onError(ERROR_SENSOR_CAPTURE_FAILED_UNRECOVERABLE);
        }
    }

    /**
     * A request focused and metered on the first region (preview fractions). The still is lit by
     * the flash when {@link #flashOnPicture()}; otherwise, and while focusing, the torch stays as
     * it is.
     */
    private CaptureRequest.Builder createRegionRequest(int template, RectF[] easyFinger) throws CameraAccessException {
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(template);
        // With no region the template's own focus and metering areas stay in use.
        if (easyFinger != null && easyFinger.length > 0) {
            Rect activeArray = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The region, in preview fractions, is turned into sensor orientation and then scaled
            // to the active array: left 0.25, top 0.4, right 0.75, bottom 0.6 on a 4000x3000 array
            // give Rect(1000, 1200, 3000, 1800), weighted at the maximum.
            RectF region = CameraHelper.deltaRect(CameraHelper.rotateNormalizedRect(easyFinger[0], mCameraSourceRotation));
            MeteringRectangle[] regions = new MeteringRectangle[]{new MeteringRectangle(new Rect(
                    (int) (region.left * activeArray.width()), (int) (region.top * activeArray.height()),
                    (int) (region.right * activeArray.width()), (int) (region.bottom * activeArray.height())),
                    MeteringRectangle.METERING_WEIGHT_MAX)};
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        }
        // Only the still template may force the flash; focus and preview requests keep AE on and
        // pass the torch state through FLASH_MODE.
        if (template == CameraDevice.TEMPLATE_STILL_CAPTURE && flashOnPicture()) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, mTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        }
        return builder;
    }

    /**
     * Copies a YUV_420_888 image into an NV21 array (the preview format of Camera API v1).
     */
    private static byte[] toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int offset = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[offset++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[offset++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }

    /**
     * Linear search; an empty array gives false.
     */
    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
