package com.drateria.sdk.fourf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.drateria.sdk.fourf.camera.Camera1PreviewView;
import com.drateria.sdk.fourf.camera.Camera2PreviewView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test side: the rear camera as hardware under Robolectric, for both 4F drivers. It gives the
 * preview views their surfaces, preview frames, focus and the picture (the JPEG the test puts in
 * {@link #picture}). Robolectric's camera shadows lack a part of the device's behaviour; the
 * shadows here add it, and robolectric.properties declares them for every test (one sandbox
 * configuration for all tests that load the 4F engine library).
 */
public final class CameraHardware {

    /** The JPEG the camera takes as its picture. */
    static volatile byte[] picture;
    /** JPEG_ORIENTATION of the last camera2 still request. */
    static volatile Integer jpegOrientation;

    private static final int WIDTH = 640, HEIGHT = 480;
    private static final List<Capture> singles = new ArrayList<>();
    private static Capture repeating;
    private static Camera1 camera1;
    private static final List<Object> surfaced = new ArrayList<>();
    /** Per image reader, the timestamps of the frames sent to it and not yet taken. */
    private static final Map<ImageReader, Queue<Long>> frames = new HashMap<>();
    private static long frameNumber;

    private CameraHardware() {
    }

    /** A rear camera: for camera1 on a device the drivers force to it, else with manual focus. */
    static void install(boolean forceCamera1) throws Exception {
        synchronized (singles) {
            singles.clear();
            repeating = null;
            camera1 = null;
            surfaced.clear();
            frames.clear();
            jpegOrientation = null;
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (forceCamera1) {
            org.robolectric.shadows.ShadowBuild.setManufacturer("LGE");
            org.robolectric.shadows.ShadowBuild.setModel("LG-H930");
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

    /** One step of the hardware: surfaces for new preview views, then one frame or focus event. */
    static void step(View root) {
        giveSurfaces(root);
        Camera1 c1;
        Capture next;
        synchronized (singles) {
            c1 = camera1;
            next = singles.isEmpty() ? repeating : singles.remove(0);
        }
        if (c1 != null && c1.isPreviewing() && !c1.isReleased()) {
            if (c1.hasRequestedAutoFocus()) {
                c1.invokeAutoFocusCallback(true, c1.camera);
            } else {
                c1.invokePreviewCallback(new byte[WIDTH * HEIGHT * 3 / 2]);
            }
        }
        if (next != null) {
            next.frame();
        }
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

        /** One frame of this request: an image to each image reader it targets, then its result. */
        void frame() {
            long ts = ++frameNumber;
            for (Surface target : request.getTargets()) {
                if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    Object shadowReader = ReflectionHelpers.getField(target, "this$0");
                    ImageReader reader = ReflectionHelpers.getField(shadowReader, "imageReader");
                    synchronized (singles) {
                        frames.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(ts);
                    }
                    if (reader.getImageFormat() == ImageFormat.JPEG) {
                        jpegOrientation = request.get(CaptureRequest.JPEG_ORIENTATION);
                    }
                    // an image for the reader; as on a device, a reader closed meanwhile hears nothing
                    ReflectionHelpers.<AtomicLong>getField(shadowReader, "availableBuffers").incrementAndGet();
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

    /** Camera1: the picture is the test's JPEG (Robolectric's is empty). */
    @Implements(Camera.class)
    public static class Camera1 extends ShadowCamera {
        @RealObject
        Camera camera;

        @Override
        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            synchronized (singles) {
                camera1 = this;
            }
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture.clone(), camera);
            }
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

    /** Camera2 images: the timestamp of their frame, and planes with data (JPEG or grey YUV). */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Override
        public void setTimeStamp(long ignored) {
            Long ts;
            synchronized (singles) {
                Queue<Long> queue = frames.get((ImageReader) ReflectionHelpers.callInstanceMethod(image, "getReader"));
                ts = queue == null ? null : queue.poll();
            }
            super.setTimeStamp(ts == null ? 0 : ts);
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (image.getFormat() == ImageFormat.JPEG) {
                return new Image.Plane[]{new Plane(picture, 1, 0)};
            }
            int size = image.getWidth() * image.getHeight();
            return new Image.Plane[]{new Plane(new byte[size], 1, image.getWidth()),
                    new Plane(new byte[size / 2], 2, image.getWidth()), new Plane(new byte[size / 2], 2, image.getWidth())};
        }
    }

    private static final class Plane extends Image.Plane {
        private final byte[] data;
        private final int pixelStride, rowStride;

        Plane(byte[] data, int pixelStride, int rowStride) {
            this.data = data;
            this.pixelStride = pixelStride;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data);
        }
    }
}
