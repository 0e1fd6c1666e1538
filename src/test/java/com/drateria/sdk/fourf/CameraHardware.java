package com.drateria.sdk.fourf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.fourf.camera.Camera1PreviewView;
import com.drateria.sdk.fourf.camera.Camera2PreviewView;
import com.drateria.sdk.fourf.camera.FourFCamera1;
import com.drateria.sdk.fourfexport.Camera1Device;
import com.drateria.sdk.fourfexport.Camera2Device;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test side: the rear camera as hardware under Robolectric, for both 4F drivers. It gives the
 * preview views their surfaces, preview frames, focus and the picture (the JPEG the test gives to
 * {@link #picture}). Pictures and image planes come through the shadows of the 4E camera devices
 * (Camera1Device, Camera2Device); the camera2 device and session shadows here answer the driver's
 * requests. robolectric.properties names all of them for every test (one sandbox configuration
 * for all tests that load the 4F engine library).
 */
public final class CameraHardware {

    /** JPEG_ORIENTATION of the last camera2 still request. */
    static volatile Integer jpegOrientation;

    private static final int WIDTH = 640, HEIGHT = 480;
    private static final List<Capture> singles = new ArrayList<>();
    private static Capture repeating;
    private static final List<Object> surfaced = new ArrayList<>();
    private static long frameNumber;
    private static byte[] picture;

    private CameraHardware() {
    }

    /** A rear camera: for camera1 on a device the drivers force to it, else with manual focus. */
    static void install(boolean forceCamera1) throws Exception {
        synchronized (singles) {
            singles.clear();
            repeating = null;
            surfaced.clear();
            jpegOrientation = null;
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (forceCamera1) {
            // a model SupportDefinition forces to camera1
            ShadowBuild.setManufacturer("LGE");
            ShadowBuild.setModel("LG-H930");
            return;
        }
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, WIDTH, HEIGHT));
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x21 /* BLOB: JPEG */, WIDTH, HEIGHT, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, WIDTH, HEIGHT, false),
                new StreamConfiguration(0x22 /* IMPLEMENTATION_DEFINED: screen */, WIDTH, HEIGHT, false)};
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, noDurations,
                noDurations, none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations,
                noDurations, none, noDurations, noDurations, null, null, false));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** The JPEG the camera takes as its picture (an input given by the test). */
    static void picture(byte[] jpeg) throws Exception {
        picture = jpeg;
        BehindLicence.set(Camera1Device.class, null, "picture", jpeg);
    }

    /** One step of the hardware: surfaces for new preview views, then one frame or focus event. */
    static void step(Activity activity) throws Exception {
        giveSurfaces(activity.getWindow().getDecorView());
        Object driver = BehindLicence.get(FourFBiometricsActivity.class, activity, "mCamera");
        if (driver instanceof FourFCamera1) {
            Camera camera = (Camera) BehindLicence.get(FourFCamera1.class, driver, "mCamera");
            ShadowCamera shadow = camera == null ? null : shadowOf(camera);
            if (shadow != null && shadow.isPreviewing() && !shadow.isReleased()) {
                if (shadow.hasRequestedAutoFocus()) {
                    shadow.invokeAutoFocusCallback(true, camera);
                } else {
                    shadow.invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);
                }
            }
            return;
        }
        Capture next;
        synchronized (singles) {
            next = singles.isEmpty() ? repeating : singles.get(0);
            // a reader still holding an image it was given takes no new one yet: the frame waits
            if (next == null || !next.readersFree()) {
                return;
            }
            singles.remove(next);
        }
        next.frame();
    }

    private static void giveSurfaces(View view) {
        if (view instanceof Camera1PreviewView && !surfaced.contains(view)) {
            surfaced.add(view);
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof Camera2PreviewView && !surfaced.contains(view)
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            surfaced.add(view);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A camera2 request the session was given, with its callback and handler. */
    private static final class Capture {
        final CameraCaptureSession session;
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;

        Capture(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            this.session = session;
            this.request = request;
            this.callback = callback;
            // a null handler is the looper of the calling thread, as on a device
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        }

        boolean readersFree() {
            for (Surface target : request.getTargets()) {
                if (target.getClass().getEnclosingClass() == ShadowImageReader.class
                        && ReflectionHelpers.<AtomicLong>getField(ReflectionHelpers.getField(target, "this$0"), "availableBuffers").get() > 0) {
                    return false;
                }
            }
            return true;
        }

        /** One frame of this request: an image to each image reader it targets, then its result. */
        @SuppressWarnings("unchecked")
        void frame() throws Exception {
            long ts = ++frameNumber;
            for (Surface target : request.getTargets()) {
                if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    Object shadowReader = ReflectionHelpers.getField(target, "this$0");
                    ImageReader reader = ReflectionHelpers.getField(shadowReader, "imageReader");
                    int size = reader.getWidth() * reader.getHeight();
                    boolean jpeg = reader.getImageFormat() == ImageFormat.JPEG;
                    if (jpeg) {
                        jpegOrientation = request.get(CaptureRequest.JPEG_ORIENTATION);
                    }
                    ((Map<ImageReader, byte[][]>) BehindLicence.get(Camera2Device.class, null, "FED")).put(reader,
                            jpeg ? new byte[][]{picture} : new byte[][]{new byte[size], new byte[size / 4], new byte[size / 4]});
                    // the reader's one image: its timestamp is the count of images it was given
                    ReflectionHelpers.<AtomicLong>getField(shadowReader, "availableBuffers").incrementAndGet();
                    ts = ReflectionHelpers.<AtomicLong>getField(shadowReader, "imageCount").incrementAndGet();
                    // as on a device, a reader closed meanwhile hears nothing
                    Handler listenerHandler = ReflectionHelpers.getField(reader, "mListenerHandler");
                    ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
                    listenerHandler.post(() -> {
                        if (ReflectionHelpers.<AtomicBoolean>getField(shadowReader, "readerValid").get()) {
                            listener.onImageAvailable(reader);
                        }
                    });
                }
            }
            if (callback == null) {
                return;
            }
            Integer af = request.get(CaptureRequest.CONTROL_AF_MODE);
            Integer flash = request.get(CaptureRequest.FLASH_MODE);
            Float focus = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
            TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, ts)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AF_STATE, af != null && af == CaptureRequest.CONTROL_AF_MODE_AUTO
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE)
                    .set(CaptureResult.FLASH_MODE, flash != null ? flash : CaptureResult.FLASH_MODE_OFF)
                    .set(CaptureResult.LENS_FOCUS_DISTANCE, focus != null ? focus : 10f);
            // as on a device, a closed camera sends no more results
            handler.post(() -> {
                if (!((Session) Shadow.extract(session)).closed) {
                    callback.onCaptureCompleted(session, request, result.build());
                }
            });
        }
    }

    /** Camera2 device: a null session handler is the calling thread's looper, as on a device. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Camera2 session: keeps the requests so that the hardware answers them frame by frame. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession session;
        volatile boolean closed;

        @Override
        @Implementation
        protected void close() {
            closed = true;
            super.close();
        }

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Capture replaced;
            synchronized (singles) {
                replaced = repeating;
                repeating = new Capture(session, request, callback, handler);
            }
            // as on a device, the repeating sequence it replaces ends
            end(replaced);
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (singles) {
                singles.add(new Capture(session, request, callback, handler));
            }
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            Capture stopped;
            synchronized (singles) {
                stopped = repeating;
                repeating = null;
            }
            end(stopped);
        }

        private void end(Capture sequence) {
            if (sequence != null && sequence.callback != null) {
                sequence.handler.post(() -> sequence.callback.onCaptureSequenceCompleted(session, 1, frameNumber));
            }
        }
    }
}
