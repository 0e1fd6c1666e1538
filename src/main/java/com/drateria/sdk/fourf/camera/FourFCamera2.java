/*
 * Selects a back camera through camera2, opens it, and runs one capture session with three
 * outputs: an on-screen preview texture, a YUV ImageReader and a JPEG ImageReader. Each result is
 * tagged with a purpose enum, and ImageTaggingQueue pairs it with its image so that each YUV frame
 * goes to preview processing, focus-sweep processing or is dropped, and each JPEG goes to
 * full-frame processing. The public methods hand runnables to AndroidHelper.runWithHandlerAndWait
 * with the main-looper handler, and some of them then block on a CountDownLatch until a camera
 * callback counts it down. Camera, capture and reader callbacks run on a background HandlerThread
 * and share mState, the session and the device with those runnables. The call order is
 * setPreviewHolder, the two resolution setters, openCamera, completeInit, startPreviewFrames, then
 * focus or still requests (after getRotation), and finally closeCamera.
 */
package com.drateria.sdk.fourf.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.imagingcore.model.ImagePlane;
import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(24)
@RequiresApi(21)
public class FourFCamera2 implements IFourFCamera, TextureView.SurfaceTextureListener {

    private static final String LOGTAG = "FourFCamera2";

    /**
     * Every request builder call passes this flag, so the ON_ALWAYS_FLASH branches are not taken:
     * AE stays ON and FLASH_MODE is set to TORCH instead.
     */
    private static final boolean USE_FLASH = false;

    /**
     * maxImages for both ImageReaders, so at most three images of each stream can be held at one
     * time.
     */
    private static final int MAX_IMAGES = 3;

    private final Context mContext;
    /**
     * Bound to the main looper; openCamera, completeInit and every preview, focus and capture
     * request method give their runnable to runWithHandlerAndWait with this handler.
     */
    private final Handler mainHandler;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final CameraManager mCameraManager;

    /**
     * One permit: openCamera takes it and the device state callback gives it back, then
     * closeCamera takes it again, so a close cannot start while an open is still waiting for its
     * callback.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Chosen once in the constructor by getBestCameraId; it stays null when no camera passes the
     * filters, and openCamera then refuses to open.
     */
    private String mCameraId;
    /**
     * Set only in onOpened, on the background thread; cleared by onDisconnected, onError and
     * closeCamera.
     */
    private CameraDevice mCameraDevice;

    /**
     * Handler and thread are created by startBackgroundThread in each openCamera and cleared by
     * stopBackgroundThread; device, capture and reader callbacks are delivered here.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    /**
     * Set by setPreviewResolution; it sizes the YUV reader and the texture buffer in completeInit
     * and gives the aspect ratio used by getFov, so it must be set before either runs.
     */
    private Size mPreviewSize;

    /**
     * Set by setFullResolution and read only when setUpImageReaders builds the JPEG reader.
     */
    private Size mFullSize;

    /**
     * A weak reference, so this object does not keep the layout alive; if the layout has been
     * collected, openCamera and setPreviewResolution skip their UI work.
     */
    private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;
    /**
     * mPreviewTexture arrives in onSurfaceTextureAvailable and mPreviewSurface wraps it in
     * completeInit; closeCamera releases both.
     */
    private Surface mPreviewSurface;
    private SurfaceTexture mPreviewTexture;

    /**
     * Each queue holds an ImageReader plus the capture result, request and purpose tag for its
     * frames; the tag chooses what the processing and disposal callbacks do.
     */
    private ImageTaggingQueue<StillCapturePurpose> mStillImageTaggingQueue;
    private ImageTaggingQueue<CapturePurpose> mPreviewImageTaggingQueue;
    /**
     * Assigned in onConfigured; every request method dereferences it, so none of them may run
     * before completeInit has returned successfully.
     */
    private CameraCaptureSession mCaptureSession;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CameraCharacteristics mCharacteristics;

    /**
     * Both are derived in getRotation; jpegCameraRotation stays 0 until then and is copied into
     * JPEG_ORIENTATION by the full-capture builders.
     */
    private int mCameraSourceRotation;
    private int jpegCameraRotation;

    /**
     * camera2 expresses LENS_FOCUS_DISTANCE in diopters (1/metres), so 100/cm converts, e.g. 20 cm
     * gives 5 diopters and 12.5 cm gives 8 diopters.
     */
    private static float distance_cm_to_diopters(float distance_cm) {
        return 100.0f/distance_cm;
    }
    /**
     * The inverse of the conversion above: 8 diopters gives 12.5 cm; 0 diopters, which means focus
     * at infinity, gives Float infinity.
     */
    private static float diopters_to_distance_cm(float diopters) {
        return 100.0f/diopters;
    }

    /**
     * Tags for JPEG frames; stillMetadataDisposalCallback uses the tag to restart the matching
     * still sequence when a frame is lost.
     */
    enum StillCapturePurpose {
        StillCaptureFixedFocus,
        StillCaptureAutoFocus,
    }

    /**
     * Tags for YUV frames: previewImageProcessingCallback routes on them, Discard frames are
     * dropped, and previewMetadataDisposalCallback re-issues only FocusPreview_success requests.
     */
    enum CapturePurpose {
        GeneralPreview,
        FocusPreview_failed,
        FocusPreview_success,
        Discard,
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FourFCamera2(Context context) throws FourFCameraException {
        this.mContext = context;
        this.mainHandler = new Handler(mContext.getMainLooper());
        try {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            mCameraId = getBestCameraId(mCameraManager);
            if (mCameraId != null) {
                mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            }
        }
        catch (RuntimeException | CameraAccessException e) {
            throw new FourFCameraException(1, e.getMessage());
        }
    }

    /**
     * Writes the bytes as a timestamped JPEG in a fixed subdirectory of external storage, creating
     * the directories first; exceptions from the write and close are caught with no further
     * action.
     */
    private void saveImage(byte[] image)
    {
        String savePath = "/Veridium/FourF_DEMO/Debug/";
        File sdCard = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdCard.getAbsolutePath() + savePath);
        saveDir.mkdirs();
        // The millisecond timestamp keeps names distinct for saves made at different times, e.g.
        // fourf_cam2_ followed by the current time and .jpg.
        String debug_filename = String.format("fourf_cam2_%d.jpg", System.currentTimeMillis());
        File debug_file = new File(saveDir, debug_filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(debug_file);
            fos.write(image);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static float getApproxCameraFov(CameraCharacteristics characteristics) {
        SizeF infoPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        // Starts at zero and keeps the largest value; an empty focal-length array would leave
        // zero, making the ratio infinite and the result 180 degrees.
        float maxFocalLength = 0.0f;
        for (int i = 0; i < focalLengths.length; ++i) {
            float currentFocalLength = focalLengths[i];
            if (currentFocalLength > maxFocalLength) {
                maxFocalLength = currentFocalLength;
            }
        }
        // The sensor's physical width is deliberately used as the height in the formula, so the
        // value describes the long sensor axis.
        float physicalHeight = infoPhysicalSize.getWidth();

        double fov_y = 2 * (Math.atan( physicalHeight / ( 2 * maxFocalLength )));
        double fovDegreesY = Math.toDegrees(fov_y);
        Log.d(LOGTAG, "Approx FOV: " + fovDegreesY + " degs");

        return (float)(fovDegreesY);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static boolean canManualFocus(CameraCharacteristics characteristics) {
        boolean isMinFocusDistanceAvailable = isMinimumFocusDistanceSupported(characteristics);

        int[] supported_focus_modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // The int array is boxed into a List so contains can test for the AF_MODE_OFF constant.
        List<Integer> supported_focus_modes_List = new ArrayList<Integer>();
        for (Integer supported_focus_mode : supported_focus_modes) {
            supported_focus_modes_List.add(supported_focus_mode);
        }

        if (supported_focus_modes_List.contains(CameraMetadata.CONTROL_AF_MODE_OFF) && isMinFocusDistanceAvailable) {
            return true;
        } else {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isInferiorCamera(CameraCharacteristics characteristics, CameraCharacteristics bestCharacteristics) {
        if (bestCharacteristics == null) {
            return false;
        }
        float new_fov = getApproxCameraFov(characteristics);
        float old_fov = getApproxCameraFov(bestCharacteristics);
        float ideal_fov = 65;

        if (Math.abs(new_fov - ideal_fov) >= Math.abs(old_fov - ideal_fov)) {
            return true;
        } else {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @TargetApi(28)
    private boolean isLogicalCamera(CameraCharacteristics characteristics) {
        int[] available_capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int cap : available_capabilities) {
            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == cap) {
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static String getBestCameraId(CameraManager manager) throws CameraAccessException {
        String bestCameraId = null;
        CameraCharacteristics bestCharacteristics = null;
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            // Avoid front facing cameras
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that reports no facing at all is not skipped here.
            if (facing != null && facing != CameraCharacteristics.LENS_FACING_BACK) {
                continue;
            }

            // Skip monochrome cameras
            boolean isMonochrome = false;
            int[] available_capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            for (int cap : available_capabilities) {
                if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME == cap) {
                    isMonochrome = true;
                    break;
                }
            }
            if (isMonochrome) {
                continue;
            }

            // Required because the resolution lists and reader sizes come from this map later.
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                continue;
            }
            if (!canManualFocus(characteristics)) {
                continue;
            }
            if (isInferiorCamera(characteristics, bestCharacteristics)) {
                continue; // the current best is at least as close to the ideal FOV
            }
            // Reached only when the candidate is strictly closer to 65 degrees than the current
            // best.
            bestCameraId = cameraId;
            bestCharacteristics = characteristics;
        }
        return bestCameraId;
    }


    /**
     * Device callbacks run on mBackgroundHandler. onOpened, onDisconnected and onError release the
     * permit taken in openCamera.
     */
    private final CameraDevice.StateCallback openCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // This method is called when the camera is opened.
            mCameraOpenCloseLock.release();
            // openCamera waits only for the preview texture, not for this callback, so
            // completeInit may still find mCameraDevice null and reports a fatal error in that
            // case.
            mCameraDevice = cameraDevice;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            // The device is closed here because a disconnected device cannot be used again; the
            // null field then makes closeCamera skip it.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(LOGTAG, "openCameraStateCallback onError, code: " + error);
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            // After the device is closed and the permit released, the error is raised to the
            // integration layer.
            FourFCameraIntegrationWrapper.fatalError();
        }

    };

    /**
     * Created in completeInit and counted down by onConfigured, onConfigureFailed or the
     * completeInit catch block; completeInit waits on it.
     */
    CountDownLatch latchForCompleteInit;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void openCamera() {
        final Runnable myRunnable = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                final Camera2PreviewView previewView = new Camera2PreviewView(mContext);
                AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
                // If the holder was collected, no view is added and no camera is opened.
                if(previewHolder == null) {
                    return;
                }
                previewHolder.addView(previewView);
                previewView.setSurfaceTextureListener(FourFCamera2.this);
                // The thread must exist before openCamera below, which receives mBackgroundHandler
                // for the device callbacks.
                startBackgroundThread();
                boolean locked = false;
                try {
                    // The permit stays held until onOpened, onDisconnected or onError releases it. This
                    // keeps closeCamera from running while an open is still in flight.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }
                    locked = true;
                    // Checked after taking the permit, so a missing permission lands in the catch
                    // that gives the permit back.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        throw new RuntimeException("Camera Permissions should already have been granted before trying to open the camera");
                    }
                    if (mCameraId == null || mCharacteristics == null) {
                        throw new RuntimeException("No suitable camera selected.");
                    }
                    // Asynchronous: the permit now belongs to whichever of onOpened,
                    // onDisconnected or onError runs.
                    mCameraManager.openCamera(mCameraId, openCameraStateCallback, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "Exception opening the camera", e);
                    // no state callback comes for an open that failed here, so its permit goes back
                    if (locked) {
                        mCameraOpenCloseLock.release();
                    }
                }
                catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                }
            }
        };

        // Created before the runnable runs so that the view's texture callback finds a fresh latch
        // to count down.
        latchForSurfaceTextureBecomingAvailable = new CountDownLatch(1);
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
        try {
            latchForSurfaceTextureBecomingAvailable.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    CountDownLatch latchForSurfaceTextureBecomingAvailable;

    /**
     * Stores the texture that completeInit will size and wrap, and releases the wait in
     * openCamera.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mPreviewTexture = surface;
        latchForSurfaceTextureBecomingAvailable.countDown();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void completeInit() {

        latchForCompleteInit = new CountDownLatch(1); // guarantees the session callback is received before completeInit() returns.

        final Runnable myRunnable = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                // Execution goes on into the try block after the fatal error; the catch there is
                // what counts the latch down for this case.
                if (mCameraDevice == null) {
                    Log.e(LOGTAG, "completeInit(): Camera device is null");
                    FourFCameraIntegrationWrapper.fatalError();
                }
                try {
                    setUpImageReaders();
                    mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    mPreviewSurface = new Surface(mPreviewTexture);

                    // The handler is null, so the session callbacks come on the looper of the
                    // thread making this call.
                    mCameraDevice.createCaptureSession(Arrays.asList(
                            mPreviewSurface,
                            mPreviewImageTaggingQueue.getSurface(), 
                            mStillImageTaggingQueue.getSurface()
                    ), previewFrameSessionCallback, null);
                    // Set as soon as the session is requested, before it is configured;
                    // setExposureRegion checks it to decide whether to restart preview.
                    mState = CameraSequenceState.STATE_PREVIEW;
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "Exception completing camera init", e);
                    // Counted down here because no session callback will arrive, otherwise
                    // completeInit would wait indefinitely.
                    latchForCompleteInit.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
        try {
            // Returns once onConfigured has stored mCaptureSession or one of the failure paths has
            // run.
            latchForCompleteInit.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    private void setUpImageReaders() {
        // The JPEG reader uses the full still size and the YUV reader the preview size, with both
        // delivering on the background handler; reading the two sizes here is why the resolution
        // setters must run before completeInit.
        mStillImageTaggingQueue = new ImageTaggingQueue<StillCapturePurpose>(
                ImageReader.newInstance(mFullSize.getWidth(), mFullSize.getHeight(), ImageFormat.JPEG, MAX_IMAGES), mBackgroundHandler
        );
        mStillImageTaggingQueue.setMetadataDisposal( stillMetadataDisposalCallback );
        mStillImageTaggingQueue.setImageProcessingCallback( stillImageProcessingCallback );
        mPreviewImageTaggingQueue = new ImageTaggingQueue<CapturePurpose>(
                ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, MAX_IMAGES), mBackgroundHandler);
        mPreviewImageTaggingQueue.setMetadataDisposal( previewMetadataDisposalCallback );
        mPreviewImageTaggingQueue.setImageProcessingCallback( previewImageProcessingCallback );
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getStartUpPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder requestBuilder;
        requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW);
        requestBuilder.addTarget(mPreviewSurface);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        requestBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return requestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPausedPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder requestBuilder;
        requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF );
        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        setBuilderExposureRegion(requestBuilder);
        requestBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return requestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPreviewFramesRequest() throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder requestBuilder;
        requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW);
        requestBuilder.addTarget(mPreviewSurface);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );
        setBuilderExposureRegion(requestBuilder);
        setBuilderFocusRegion(requestBuilder);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        requestBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return requestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPreCaptureRequestFixedFocus_idle(float distance_cm, boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder preCaptureRequestBuilder;
        preCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        preCaptureRequestBuilder.addTarget(mPreviewSurface);
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

        setBuilderExposureRegion(preCaptureRequestBuilder);
        
        if( useFlash ) {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            preCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        preCaptureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(distance_cm));
        return preCaptureRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPreCaptureRequestFixedFocus_trigger(float distance_cm, boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder preCaptureRequestBuilder;
        preCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        preCaptureRequestBuilder.addTarget(mPreviewSurface);
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

        setBuilderExposureRegion(preCaptureRequestBuilder);
        
        if( useFlash ) {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            preCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        preCaptureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(distance_cm));
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

        return preCaptureRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getFullCaptureRequestFixedFocus(float distance_cm, boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder fullResFlashRequestBuilder;
        // Capture the picture when the precapture sequence has completed.
        fullResFlashRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
        fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        
        setBuilderExposureRegion(fullResFlashRequestBuilder);

        if( useFlash ) {
            fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            fullResFlashRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        fullResFlashRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(distance_cm));
        fullResFlashRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);
        fullResFlashRequestBuilder.addTarget(mStillImageTaggingQueue.getSurface());
        return fullResFlashRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPreCaptureRequestAutoFocus_idle(boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder preCaptureRequestBuilder;
        preCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        preCaptureRequestBuilder.addTarget(mPreviewSurface);
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        setBuilderExposureRegion(preCaptureRequestBuilder);
        setBuilderFocusRegion(preCaptureRequestBuilder);
        
        if( useFlash ) {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            preCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        return preCaptureRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getPreCaptureRequestAutoFocus_trigger(boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder preCaptureRequestBuilder;
        preCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        preCaptureRequestBuilder.addTarget(mPreviewSurface);
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        setBuilderExposureRegion(preCaptureRequestBuilder);
        setBuilderFocusRegion(preCaptureRequestBuilder);

        if( useFlash ) {
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            preCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        preCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

        return preCaptureRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getFullCaptureRequestAutoFocus(boolean useFlash) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder fullResFlashRequestBuilder;
        // Capture the picture when the precapture sequence has completed.
        fullResFlashRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
        fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        setBuilderExposureRegion(fullResFlashRequestBuilder);
        setBuilderFocusRegion(fullResFlashRequestBuilder);

        if( useFlash ) {
            fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            fullResFlashRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            fullResFlashRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        fullResFlashRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);
        fullResFlashRequestBuilder.addTarget(mStillImageTaggingQueue.getSurface());
        return fullResFlashRequestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getFixedFocusPreviewRequest(float distance_cm) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder requestBuilder;
        requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.addTarget(mPreviewSurface);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );

        setBuilderExposureRegion(requestBuilder);
        
        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(distance_cm));
        requestBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return requestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest getFixedFocusPreviewRequestScreenOnly(float distance_cm) throws CameraAccessException {
        if (mCameraDevice == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        final CaptureRequest.Builder requestBuilder;
        requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.addTarget(mPreviewSurface);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON );

        setBuilderExposureRegion(requestBuilder);

        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(distance_cm));
        return requestBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setBuilderExposureRegion(CaptureRequest.Builder builder) {
        int max_region_AE = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (max_region_AE == 0 || meteringRegions.length == 0) {
            return;
        }
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
        
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setBuilderFocusRegion(CaptureRequest.Builder builder) {
        int max_region_AF = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (max_region_AF == 0 || meteringRegions.length == 0) {
            return;
        }
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setExposureRegion(float x, float y, float width, float height) {
        // Without a selected camera there are no limits to check, so nothing is stored.
        if ( mCharacteristics == null ) {
            Log.w(LOGTAG, "Failed to set exposure region");
            return;
        }
        int max_region_AE = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        int max_region_AF = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Nothing is stored when the device supports neither AE nor AF regions; a device with only
        // one kind still gets the region, and each helper checks its own limit.
        if (max_region_AE == 0 && max_region_AF == 0) {
            return;
        }
        Log.d(LOGTAG, "Set Metering area (unit) x " + x + ", y " + y + " width " + width + " height " + height);
        Rect sensorSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Log.d(LOGTAG, "Metering area sensor size: " + sensorSize);
        int sensorWidthAvail = sensorSize.width() - 1;
        int sensorHeightAvail = sensorSize.height() - 1;
        int m_x = (int) Math.floor((x) * sensorWidthAvail);
        int m_width  = (int) Math.floor(width * sensorWidthAvail);
        int m_y = (int) Math.floor((y) * sensorHeightAvail);
        int m_height = (int) Math.floor(height * sensorHeightAvail);
        MeteringRectangle meterArea = new MeteringRectangle(m_x, m_y, m_width, m_height, MeteringRectangle.METERING_WEIGHT_MAX);
        Log.d(LOGTAG, "Metering area: " + meterArea);
        // Later request builds pick this up; requests already submitted keep their old regions.
        meteringRegions = new MeteringRectangle[]{meterArea};
        // Only the running preview is rebuilt at once; during focus moves or still sequences the
        // new region waits for the next request built.
        if (mState == CameraSequenceState.STATE_PREVIEW) {
            restartPreviewFrames();
        }
    }

    /**
     * Session callbacks for completeInit: success stores the session and releases the init wait;
     * failure closes the camera, stops the background thread, releases the wait and reports a
     * fatal error.
     */
    CameraCaptureSession.StateCallback previewFrameSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            mCaptureSession = cameraCaptureSession;
            latchForCompleteInit.countDown();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.e(LOGTAG, "previewFrameSessionCallback: onConfigureFailed");
            // closeCamera hands its runnable to runWithHandlerAndWait and then stops the
            // background thread, so the session is torn down before completeInit's wait is
            // released.
            closeCamera();
            stopBackgroundThread();
            latchForCompleteInit.countDown();
            FourFCameraIntegrationWrapper.fatalError();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startPreviewFrames() {
        final Runnable myRunnable = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                try {
                    // Set before the request so that a setExposureRegion during preview restarts
                    // with the new region.
                    mState = CameraSequenceState.STATE_PREVIEW;
                    mCaptureSession.setRepeatingRequest(getPreviewFramesRequest(), previewCallback, mBackgroundHandler);

                    mCaptureSession.capture(getFixedFocusPreviewRequest(getMinimumFocusDistance()), previewCallback, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "Exception starting preview frames", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void restartPreviewFrames() {
        final Runnable myRunnable = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_PREVIEW;
                    mCaptureSession.setRepeatingRequest(getPreviewFramesRequest(), previewCallback, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "Exception re-starting preview frames", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void stopPreviewFrames() {
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable myRunnable = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                try {
                    // The callback handler is null, so these callbacks use the looper of the
                    // thread that made this call.
                    mCaptureSession.setRepeatingRequest(getPausedPreviewFramesRequest(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);

                            // Tagged Discard so the YUV frames from this request are matched and
                            // dropped instead of processed as preview.
                            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.Discard);
                            // stop once the torch has been switched off
                            if (result.get(CaptureResult.FLASH_MODE) != null && result.get(CaptureResult.FLASH_MODE) == CaptureResult.FLASH_MODE_OFF) {
                                try {
                                    mCaptureSession.stopRepeating();
                                } catch (RuntimeException | CameraAccessException e) {
                                    Log.e(LOGTAG, "FourF Cam2 stopRepeating failed", e);
                                }
                            }
                        }

                        @Override
                        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                            // Runs only after stopRepeating has ended the repeating sequence, so
                            // the caller resumes with the torch off and no repeating request.
                            latch.countDown();
                        }
                    }, null);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "FourF Cam2 set repeating requests failed", e);
                    // Released here so the caller does not wait for a sequence that never started.
                    latch.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            Log.e(LOGTAG, "FourF Cam2 camera latch wait", e);
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    @Override
    public void closeCamera() {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mCameraOpenCloseLock.acquire();
                    if (null != mCaptureSession) {
                        // The session is closed before the device it belongs to.
                        mCaptureSession.close();
                        mCaptureSession = null;
                    }
                    if (null != mCameraDevice) {
                        mCameraDevice.close();
                        mCameraDevice = null;
                    }
                    if (null != mStillImageTaggingQueue) {
                        mStillImageTaggingQueue.close();
                        mStillImageTaggingQueue = null;
                    }
                    if (null != mPreviewImageTaggingQueue) {
                        mPreviewImageTaggingQueue.close();
                        mPreviewImageTaggingQueue = null;
                    }
                    // Released here because onSurfaceTextureDestroyed returns false, leaving the
                    // texture to this class.
                    if (null != mPreviewTexture) {
                        mPreviewTexture.release();
                        mPreviewTexture = null;
                    }
                    if (null != mPreviewSurface) {
                        mPreviewSurface.release();
                        mPreviewSurface = null;
                    }
                }
                catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
                }
                finally {
                    // In finally, so the permit is returned even if one of the closes throws.
                    mCameraOpenCloseLock.release();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
        // Run after the runnable so that device callbacks already queued on the background thread
        // can still run before it quits.
        stopBackgroundThread();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public float getFov() {
        if (SupportDefinition.use_approximate_fov_only()) {
            return getApproxCameraFov(mCharacteristics);
        }
        // Needs mPreviewSize, so it may only be used after setPreviewResolution.
        float previewAspect = (float) mPreviewSize.getWidth() / mPreviewSize.getHeight();
        Rect activeArraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float activeArrayAspect = (float) activeArraySize.width() / activeArraySize.height();
        SizeF infoPhysicalSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        Size pixelArray = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        float[] focalLengths = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        float maxFocalLength = 0.0f;
        for (int i = 0; i < focalLengths.length; ++i) {
            float currentFocalLength = focalLengths[i];
            if (currentFocalLength > maxFocalLength) {
                maxFocalLength = currentFocalLength;
            }
        }

        // Object distance assumed for the thin lens equation, instead of infinity.
        double ideal_real_world_distance_mm = 120.0;
        // This is 1/v from 1/f = 1/u + 1/v; for f = 4 mm it is 0.25 − 0.00833 ≈ 0.2417/mm, an
        // image distance of about 4.14 mm instead of 4 mm.
        double sensor_distance_reciprocal = (1.0/maxFocalLength - 1.0/ideal_real_world_distance_mm);
        float physicalHeight;
        float physicalWidth;
        // Scales the physical size to the active part of the pixel array, then crops whichever
        // axis the preview aspect cuts. Example: a 6.4x4.8 mm sensor with active equal to pixel
        // array, 4:3 array and 16:9 preview (else branch) gives height 6.4 mm and width 4.8 × 0.75
        // = 3.6 mm.
        if (previewAspect < activeArrayAspect) {
            physicalHeight = infoPhysicalSize.getWidth() * activeArraySize.width() / pixelArray.getWidth()
                    * (previewAspect / activeArrayAspect);
            physicalWidth = infoPhysicalSize.getHeight() * activeArraySize.height() / pixelArray.getHeight();
        } else {
            physicalHeight = infoPhysicalSize.getWidth() * activeArraySize.width() / pixelArray.getWidth();
            physicalWidth = infoPhysicalSize.getHeight() * activeArraySize.height() / pixelArray.getHeight()
                    * (activeArrayAspect / previewAspect);
        }

        double fov_x = 2.0 * (Math.atan( physicalWidth * sensor_distance_reciprocal / 2.0 ));
        // Continuing the example, 2·atan(6.4 × 0.2417 / 2) ≈ 75.4 degrees; the horizontal value is
        // computed too, but only the vertical one is returned.
        double fov_y = 2.0 * (Math.atan( physicalHeight * sensor_distance_reciprocal / 2.0 ));
        double fovDegreesX = Math.toDegrees(fov_x);
        double fovDegreesY = Math.toDegrees(fov_y);
        Log.d(LOGTAG, "Reported FOV: " + fovDegreesY + " degs");

        return (float)(fovDegreesY);
    }

    @Override
    public int[] getPreviewResolutionList() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> sizes = Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888));
        int[] sizesInIntArrayWidthThenHeight = new int[sizes.size()*2];
        for (int i = 0; i < sizes.size(); ++i) {
            Size size = sizes.get(i);
            sizesInIntArrayWidthThenHeight[i*2] = size.getWidth();
            sizesInIntArrayWidthThenHeight[i*2+1] = size.getHeight();
        }
        return sizesInIntArrayWidthThenHeight;
    }

    @Override
    public int[] getFullResolutionList() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> outputSizes = new ArrayList<>();
        List<Size>  sizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
        outputSizes.addAll(sizes);
        if (Build.VERSION.SDK_INT >= 23) {
            Size[] highResSizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
            if (null != highResSizes && highResSizes.length > 0) {
                outputSizes.addAll(Arrays.asList(highResSizes));
            }
        }

        int[] sizesInIntArrayWidthThenHeight = new int[outputSizes.size()*2];
        for (int i = 0; i < outputSizes.size(); ++i) {
            Size size = outputSizes.get(i);
            sizesInIntArrayWidthThenHeight[i*2] = size.getWidth();
            sizesInIntArrayWidthThenHeight[i*2+1] = size.getHeight();
        }

        return sizesInIntArrayWidthThenHeight;
    }

    /**
     * Maps the Surface rotation constants to degrees for getRotation.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }
    
    @Override
    public int getRotation() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = wm.getDefaultDisplay().getRotation();
        int mSensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        displayRotation = ORIENTATIONS.get(displayRotation);
        mCameraSourceRotation = (mSensorOrientation + displayRotation + 360) % 360;
        jpegCameraRotation = (mCameraSourceRotation + 270) % 360;
        return mCameraSourceRotation;
    }

    @Override
    public void setPreviewResolution(final int width, final int height) {
        Log.d(LOGTAG, "Setting preview res, width " + width + ", height " + height);
        mPreviewSize = new Size(width,height);
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                AspectRatioSafeFrameLayout previewHolder = mPreviewHolderRef.get();
                if(previewHolder == null) {
                    return;
                }
                previewHolder.setAspectRatio((float) height / width);
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    @Override
    public void setFullResolution(final int width, final int height) {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mFullSize = new Size(width,height);
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void begin_pre_catpure() {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
                    mCaptureSession.capture(getPreCaptureRequestAutoFocus_trigger(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestAutoFocus_idle(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "FourF Cam2 pre capture exception", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait( myRunnable, mainHandler );
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void takePicture() {
        Log.d(LOGTAG, "takePicture (Auto Focus)");
        begin_pre_catpure();
    }

    /**
     * Progress of the preview, focus and still sequences, written by the main-thread runnables and
     * read and advanced by the precapture callbacks on the background thread.
     */
    enum CameraSequenceState {
        STATE_PREVIEW,
        STATE_FIXED_FOCUS_MOVING,
        STATE_FIXED_FOCUS_STEADY,
        STATE_AWAITING_AUTOFOCUS_PRECAPTURE,
        STATE_AWAITING_AUTOFOCUS,
        STATE_AWAITING_PRECAPTURE,
        STATE_PRECAPTURE,
        STATE_REQUESTED_PICTURE,
        STATE_IDLE,
    }

    /**
     * Stays IDLE until completeInit or one of the preview starts sets STATE_PREVIEW.
     */
    private CameraSequenceState mState = CameraSequenceState.STATE_IDLE;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void captureStillPictureFixedFocus(float desiredLensPosition_cm) {
		Log.d(LOGTAG, "captureStillPictureFixedFocus");
        try {
            if (SupportDefinition.requires_capture_abort()) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }
            mCaptureSession.capture(getFullCaptureRequestFixedFocus(desiredLensPosition_cm, USE_FLASH), fullResCallbackFixedFocus, mBackgroundHandler);
        }
        catch (RuntimeException | CameraAccessException e) {
            Log.e(LOGTAG, "FourF Cam2 failed fixed focus picture", e);
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void captureStillPictureAutoFocus() {
        Log.d(LOGTAG, "captureStillPictureAutoFocus");
        try {
            if (SupportDefinition.requires_capture_abort()) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }
            mCaptureSession.capture(getFullCaptureRequestAutoFocus(USE_FLASH), fullResCallbackAutoFocus, mBackgroundHandler);
        }
        catch (RuntimeException | CameraAccessException e) {
            Log.e(LOGTAG, "FourF Cam2 failed auto focus picture", e);
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void takePictureFixedFocus(final float focusDistance_cm) {
        Log.d(LOGTAG, "takePictureFixedFocus");
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    float desiredLensPosition_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());
                    mState = CameraSequenceState.STATE_PRECAPTURE;
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestFixedFocus_idle(desiredLensPosition_cm, USE_FLASH), preCaptureCallbackFixedFocus, mBackgroundHandler);
                } catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "FourF Cam2 failed take picture fixed focus", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    /**
     * Pairs a successful still's result with its JPEG as fixed focus. A failed capture restarts
     * the fixed-focus sequence at the distance read back from the request, e.g. 10 diopters gives
     * 10 cm.
     */
    CameraCaptureSession.CaptureCallback fullResCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureFixedFocus);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Log.w(LOGTAG, "Main fixed focus capture failed, re-requesting");
            takePictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
        }
    };

    /**
     * The autofocus counterpart: success tags the JPEG as autofocus and failure restarts the whole
     * autofocus precapture through begin_pre_catpure.
     */
    CameraCaptureSession.CaptureCallback fullResCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureAutoFocus);
            super.onCaptureCompleted(session, request, result);
        }
        
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Log.w(LOGTAG, "Main autofocus capture failed, re-requesting");
            begin_pre_catpure();
        }
    };

    CameraCaptureSession.CaptureCallback preCaptureCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {

        // Waits for an AWAITING_PRECAPTURE state to reach PRECAPTURE, then for AE to settle; any
        // other state is ignored. A null AE state counts as ready, so devices that do not report
        // it go straight through.
        private void process(CaptureResult result, CaptureRequest request) {
            Integer AE_State = result.get(CaptureResult.CONTROL_AE_STATE);
            switch (mState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_AWAITING_PRECAPTURE: {
                    if (AE_State == null || AE_State == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = CameraSequenceState.STATE_PRECAPTURE;
                    }
                    break;
                }
                case STATE_PRECAPTURE: {
                    if (AE_State == null || AE_State == CaptureRequest.CONTROL_AE_STATE_CONVERGED || AE_State == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        // The state moves on before the capture so that later results from the
                        // still-repeating idle request do not fire a second still.
                        mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                        // The lens distance is read back from the idle request in diopters and
                        // turned back into centimetres, so the still uses the same clamped
                        // distance.
                        captureStillPictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            // Partial results are handled too, so the still can be requested as soon as an early
            // partial result shows AE converged.
            process(partialResult, request);
            super.onCaptureProgressed(session, request, partialResult);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result, request);
            super.onCaptureCompleted(session, request, result);
        }
    };

    CameraCaptureSession.CaptureCallback preCaptureCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {

        // Tracks two waits at once, for AF to lock and for AE precapture, and folds them back into
        // mState on each result. Example from begin_pre_catpure: AWAITING_AUTOFOCUS with AF
        // FOCUSED_LOCKED and AE CONVERGED yields STATE_PRECAPTURE, passes the completion checks
        // and requests the still in the same call.
        private void process(CaptureResult result, CaptureRequest request) {
            boolean is_awaiting_capture = ((mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE) || (mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE) || (mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS) || (mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE) || (mState == CameraSequenceState.STATE_PRECAPTURE) );
            if( !is_awaiting_capture ) {
                return;
            }
            Integer AE_State = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer AF_State = result.get(CaptureResult.CONTROL_AF_STATE);
            boolean was_awaiting_precapture = ( (mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE) || (mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE) );
            boolean was_awaiting_autofocus = ( (mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE) || (mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS) );
            // A null state counts as the signal having arrived, so devices that report no AE or AF
            // state do not wait forever.
            boolean is_precapture_signal = ( (AE_State == null) || (AE_State == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) );
            boolean is_autofocus_locked_signal = ( (AF_State == null) || (AF_State == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) || (AF_State == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) );
            boolean new_awaiting_precapture = (was_awaiting_precapture) && (!is_precapture_signal);
            boolean new_awaiting_autofocus = (was_awaiting_autofocus) && (!is_autofocus_locked_signal);
            // Maps the two remaining waits to a state: both, AF only, AE only, or neither
            // (STATE_PRECAPTURE).
            if( new_awaiting_autofocus && new_awaiting_precapture ) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE;
            } else if( new_awaiting_autofocus && !new_awaiting_precapture ) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
            } else if( !new_awaiting_autofocus && new_awaiting_precapture ) {
                mState = CameraSequenceState.STATE_AWAITING_PRECAPTURE;
            } else {
                mState = CameraSequenceState.STATE_PRECAPTURE;
            }
            {
                // The still is considered only when this result did not start out waiting for the
                // precapture trigger to be seen; if AF is still scanning, focus counts as ready
                // only with PASSIVE_FOCUSED or a null AF state.
                if( !was_awaiting_precapture && (mState == CameraSequenceState.STATE_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS) ) {
                    boolean has_completed_precapture = ( (AE_State == null) || (AE_State == CaptureResult.CONTROL_AE_STATE_CONVERGED) || (AE_State == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) );
                    boolean is_focus_ready = (!new_awaiting_autofocus) || ( (AF_State == null) || (AF_State == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) );
                    if( has_completed_precapture && is_focus_ready ) {
                        mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                        captureStillPictureAutoFocus();
                    }
                }
            }
            // If AF has gone back to INACTIVE while still awaited, the trigger was not taken, so
            // the trigger request is sent again.
            if( (mState != CameraSequenceState.STATE_REQUESTED_PICTURE) && new_awaiting_autofocus && AF_State != null && (AF_State == CaptureResult.CONTROL_AF_STATE_INACTIVE) ) {
                try {
                    mCaptureSession.capture( getPreCaptureRequestAutoFocus_trigger(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "FourF Cam2 capture exception", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(partialResult, request);
            super.onCaptureProgressed(session, request, partialResult);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result, request);
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Tags each preview result GeneralPreview so its YUV frame is forwarded to preview processing.
     */
    CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.GeneralPreview);
            super.onCaptureCompleted(session, request, result);
        }
    };

    CameraCaptureSession.CaptureCallback fixedFocusCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            boolean targetLensReached = false;
            Float resultantLensPosition_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            if ( resultantLensPosition_diopters != null) {
                Log.d(LOGTAG, "resultantLensPosition_diopters: " + resultantLensPosition_diopters );
                float resultantLensPosition_cm = diopters_to_distance_cm(resultantLensPosition_diopters);
                float requestedLensPosition_cm = diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE));
                targetLensReached = Math.abs((resultantLensPosition_cm - requestedLensPosition_cm) / requestedLensPosition_cm) <= 0.015f;  // reasonably identical
            }
            mPreviewImageTaggingQueue.addMetadata(result, request, (targetLensReached ? CapturePurpose.FocusPreview_success : CapturePurpose.FocusPreview_failed) );
            // A failed frame re-submits the same request with this callback, so fixed-focus frames
            // repeat until the lens has arrived.
            if (!targetLensReached) {
                try {
                    mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "Capture exception", e);
                }
            }
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // A failed sweep frame is re-submitted unchanged, so the focus sequence carries on.
            Log.w(LOGTAG, "Focus sweep frame failed. Retrying");
            try {
                mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
            }
            catch (RuntimeException | CameraAccessException e) {
                Log.e(LOGTAG, "FourF Cam2 capture retry exception", e);
            }
        }
    };

    /**
     * Receives metadata whose image was not delivered. Only a FocusPreview_success frame is worth
     * re-requesting, since it is the one sent to focus-sweep processing; the other purposes are
     * dropped.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose> previewMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose>() {
        @Override
        public void dispose(CaptureResult captureResult, CaptureRequest captureRequest, CapturePurpose capturePurpose) {
            Log.w(LOGTAG, "Discarding metadata");
            switch (capturePurpose) {
                case FocusPreview_success:
                    try {
                        mCaptureSession.capture(captureRequest, fixedFocusCallback, mBackgroundHandler);
                    }
                    catch (RuntimeException | CameraAccessException e) {
                        Log.e(LOGTAG, "FourF Cam2 capture exception", e);
                    }
                    break;
                case GeneralPreview:
                case Discard:
                case FocusPreview_failed:
                default:
                    break;
            }
        }
    };

    /**
     * A lost JPEG restarts its still sequence, autofocus through begin_pre_catpure or fixed focus
     * at the distance taken back from the lost request.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose> stillMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose>() {
        @Override
        public void dispose(CaptureResult captureResult, CaptureRequest captureRequest, StillCapturePurpose capturePurpose) {
            Log.w(LOGTAG, "Discarding metadata, re-requesting");
            switch (capturePurpose) {
                case StillCaptureAutoFocus:
                    begin_pre_catpure();
                    break;
                case StillCaptureFixedFocus:
                    takePictureFixedFocus(diopters_to_distance_cm(captureRequest.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    break;
                default:
                    break;
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void requestPreviewFixedFocus(final float focusDistance_cm) {
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOGTAG, "requestPreviewFixedFocus: " + focusDistance_cm);
                float desiredLensPosition_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());
                try {

                    // Stop the repeating preview before moving the lens
                    if( mState == CameraSequenceState.STATE_PREVIEW ) {
                        mCaptureSession.stopRepeating();
                    }
                    // Once in this state, setExposureRegion no longer restarts preview and a
                    // second call does not stop repeating again.
                    mState = CameraSequenceState.STATE_FIXED_FOCUS_MOVING;
                    mCaptureSession.capture(getFixedFocusPreviewRequest(desiredLensPosition_cm), fixedFocusCallback, mBackgroundHandler);
                    List<CaptureRequest> burstCaptures = new ArrayList<CaptureRequest>();
                    int smooth_frame_count = 10;
                    for (int i = 0; i < smooth_frame_count; ++i) {
                        burstCaptures.add( getFixedFocusPreviewRequestScreenOnly(desiredLensPosition_cm) );
                    }
                    // The burst has no callback, so these frames produce no metadata and their
                    // screen-only output never reaches the YUV queue.
                    mCaptureSession.captureBurst(burstCaptures, null, mBackgroundHandler);
                }
                catch (RuntimeException | CameraAccessException e) {
                    Log.e(LOGTAG, "FourF Cam2 preview fixed focus exception ", e);
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };
        AndroidHelper.runWithHandlerAndWait(myRunnable, mainHandler);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean getManualFocusCapable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        if (mCameraId == null) {
            return false;
        }

        return canManualFocus(mCharacteristics);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean getAutoFocusReliable() {

        if (SupportDefinition.forceManualFocus()) {
            return false; // prevents auto-focus
        }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean getDistanceFromFocusCapable() {
        if (SupportDefinition.unreliableFocusDistanceCapable()) {
            return false;
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        
        if (!getManualFocusCapable()) {
            return false;
        }
        try {
            String cameraId = getBestCameraId(mCameraManager);
            if (cameraId == null) {
                return false;
            }
            CameraCharacteristics characteristics = mCameraManager
                    .getCameraCharacteristics(cameraId);
            Integer focus_distance_calibration = characteristics
                    .get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
            if (focus_distance_calibration == CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED) {
                return false;
            }

            return true;

        }
        catch (RuntimeException | CameraAccessException e) {
            Log.e(LOGTAG, "FourF Cam2 focus from distance", e);
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean getDistanceFromFocusAccurate() {
        // Reports that distance from focus is not accurate on this path.
        return false;
    }

    /**
     * The farthest minimum focus distance accepted: a lens reporting 10 diopters (10 cm) passes,
     * while 4 diopters (25 cm) fails and that camera counts as unable to focus manually.
     */
    protected static float MAX_FOCUS_DISTANCE_CM = 20.0f;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isMinimumFocusDistanceSupported(CameraCharacteristics characteristics) {
        Float minimum_focus_distance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean minimumFocusSupported = minimum_focus_distance != null && minimum_focus_distance > 0.0f && diopters_to_distance_cm(minimum_focus_distance) <= MAX_FOCUS_DISTANCE_CM;
        Log.d(LOGTAG, "minimumFocusSupported: " + minimumFocusSupported);
        return minimumFocusSupported;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public float getMinimumFocusDistance() {
        if (!isMinimumFocusDistanceSupported(mCharacteristics)) {
            Log.d(LOGTAG, "Min focus distance not supported, set to -1.0");
            return -1.0f;
        }
        
        if (SupportDefinition.override_min_focus_distance()) {
            Log.d(LOGTAG, "Override min focus distance");
            return 11.0f;
        }

        float mfd = diopters_to_distance_cm(mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
        Log.d(LOGTAG, "Min focus distance: " + mfd + " cm (" + distance_cm_to_diopters(mfd) + " dpt)");
        return mfd;
    }

    @Override
    public void setPreviewHolder(AspectRatioSafeFrameLayout previewHolderRef) {
        this.mPreviewHolderRef = new WeakReference<>(previewHolderRef);
    }

    private final ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose> stillImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose>() {
        // Copies the JPEG bytes out of the single plane and sends them with the focus distance
        // from the result in centimetres (−1 when it is missing or non-positive). Preview is
        // restarted afterwards even if sending throws, since the exception is only logged.
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, StillCapturePurpose purpose) {
            assert (image.getFormat() == ImageFormat.JPEG);
            Log.d(LOGTAG, "still image available for processing");
            ByteBuffer buffer_JPEG = image.getPlanes()[0].getBuffer();
            byte[] bytes_JPEG = new byte[buffer_JPEG.remaining()];
            buffer_JPEG.get(bytes_JPEG);

            Float focus_distance_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            float focus_distance = ((focus_distance_diopters == null || focus_distance_diopters <= 0.0f) ? -1.0f
                    : diopters_to_distance_cm( focus_distance_diopters.floatValue() ) );
            Log.d(LOGTAG, "stillImageProcessingCallback: Full frame focus distance: " + focus_distance + "(" + focus_distance_diopters + " diop)");
            try {
                FourFCameraIntegrationWrapper.sendFullFrame(bytes_JPEG, focus_distance);
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to submit manual focus full frame", e);
            }
            restartPreviewFrames();
        }
    };

    private final ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose> previewImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose>() {
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, CapturePurpose purpose) {

            // The planes are copied before the switch, so even Discard frames pay for the copy.
            ImagePlane[] planes = getImagePlanesFromPlanes(image.getPlanes());
            switch (purpose) {
            case GeneralPreview:
                try {
                    // Preview frames carry −1 as their distance, unlike focus frames, which carry
                    // the measured lens distance.
                    FourFCameraIntegrationWrapper.processCamera2PreviewFrame(planes, -1.0f);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Failed to process camera preview frame", e);
                }
                break;
            case FocusPreview_success:
                // Uses the distance the camera reports, not the requested one, e.g. 9.9 diopters
                // gives about 10.10 cm.
                float focusDistance = diopters_to_distance_cm( result.get(CaptureResult.LENS_FOCUS_DISTANCE) );
                try {
                    FourFCameraIntegrationWrapper.processCamera2FocusSweepFrame(planes, focusDistance);
                } catch (Exception e) {
                    Log.w(LOGTAG, "Failed to process camera focus sweep frame", e);
                }

                Log.d(LOGTAG,"FocusPreview_success: " + focusDistance);
                break;
            // A frame whose lens had not arrived is only logged; fixedFocusCallback has already
            // re-sent its request.
            case FocusPreview_failed:
                focusDistance = diopters_to_distance_cm( result.get(CaptureResult.LENS_FOCUS_DISTANCE) );
                Log.d(LOGTAG,"FocusPreview_failed: " + focusDistance);
                break;
            case Discard:
                break;
            }
        }
    };

    /**
     * A new thread is created on each open, at maximum priority, and its handler is published in
     * mBackgroundHandler for the device, session and reader callbacks.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty until setExposureRegion stores a rectangle; an empty array makes both region helpers
     * leave the builder alone.
     */
    private MeteringRectangle[] meteringRegions = new MeteringRectangle[0];

    /**
     * Each call replaces this with a new array, so every ImagePlane keeps its own copy and does
     * not depend on the Image buffer after return.
     */
    private static byte[] PLANE_BYTES = null;
    /**
     * Returns one ImagePlane per plane, in the same order, e.g. Y, U and V for a YUV_420_888
     * frame.
     */
    public static ImagePlane[] getImagePlanesFromPlanes(Image.Plane[] planes) {
        ImagePlane[] imagePlanes = new ImagePlane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            imagePlanes[i] = getImagePlaneFromPlane(planes[i]);
        }

        return imagePlanes;
    }

    public static ImagePlane getImagePlaneFromPlane(Image.Plane plane) {
        // Copies the bytes left in the plane's buffer into a new array together with pixel stride
        // and row stride. On BufferUnderflowException it sizes a fresh array to what remains and
        // reads once more.
        ByteBuffer byteBuffer = plane.getBuffer();

        try {
            PLANE_BYTES = new byte[byteBuffer.remaining()];
            byteBuffer.get(PLANE_BYTES);
        }
        catch (BufferUnderflowException exception) {
            PLANE_BYTES = new byte[byteBuffer.remaining()];
            byteBuffer.get(PLANE_BYTES);
        }
        return new ImagePlane(PLANE_BYTES, plane.getPixelStride(), plane.getRowStride());
    }
}
