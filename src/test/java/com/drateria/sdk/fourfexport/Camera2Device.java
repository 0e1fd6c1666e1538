package com.drateria.sdk.fourfexport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.SizeF;
import android.view.Surface;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.imaging2.SimpleCamera2ImagingSampler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Test support, the host's camera2 hardware for ExportFlow: a FULL-level back camera with a flash
 * for Robolectric's camera2 shadows. It opens the sampler's surface, gives its preview reader a
 * frame (NV21) of the preview picture whenever the sampler waits for one, and its picture reader
 * the picture file for each still. Robolectric's reader images have no pixel planes: the shadow
 * below (named in robolectric.properties) gives an image the planes last given to its reader.
 */
public final class Camera2Device implements ExportFlow.Device {

    private static final Map<ImageReader, byte[][]> FED = new WeakHashMap<>();

    private final BufferedImage preview;
    private final byte[] picture;
    private byte[] frame;
    private Object answered;
    /** The sampler the factory made. */
    SimpleCamera2ImagingSampler sampler;

    /** Previews of the preview file and pictures of the picture file (input files). */
    public Camera2Device(String previewFile, String pictureFile) throws Exception {
        preview = ImageIO.read(new ByteArrayInputStream(ExportFlow.input(previewFile)));
        picture = ExportFlow.input(pictureFile);
    }

    /** The back camera: 1280x720 YUV previews, 3840x2160 JPEG pictures. */
    public static void install(Context ctx) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        StreamConfiguration[] configurations = {
                new StreamConfiguration(ImageFormat.YUV_420_888, 1280, 720, false),
                new StreamConfiguration(0x21 /* HAL blob: JPEG */, 3840, 2160, false)};
        StreamConfigurationDuration[] none = {};
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configurations, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false, false));
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    @Override
    public void step(Activity activity) throws Exception {
        SimpleCamera2ImagingSampler found = ExportFlow.find(activity, SimpleCamera2ImagingSampler.class);
        if (found == null) {
            return;
        }
        if (found != sampler) {
            sampler = found;
            sampler.surfaceCreated(sampler.getHolder());
        }
        // the image given last is read first
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return;
        }
        ImageReader previews = (ImageReader) BehindLicence.get(SimpleCamera2ImagingSampler.class, sampler, "mPreviewReader");
        if (previews != null && (Boolean) BehindLicence.get(SimpleCamera2ImagingSampler.class, sampler, "mFrameRequested")) {
            if (frame == null) {
                frame = Camera1Device.nv21(preview, previews.getWidth(), previews.getHeight());
            }
            feedNV21(previews, frame);
        }
        // each still is asked for with a new listener of the detailed sample
        Object still = BehindLicence.get(SimpleCamera2ImagingSampler.class, sampler, "mDetailedSamplingListener");
        if (still != null && still != answered) {
            answered = still;
            feed((ImageReader) BehindLicence.get(SimpleCamera2ImagingSampler.class, sampler, "mPictureReader"), picture);
        }
    }

    /** The camera gives a preview frame (NV21 bytes) to this YUV reader, as Y, U and V planes. */
    private static void feedNV21(ImageReader reader, byte[] nv21) {
        int ySize = reader.getWidth() * reader.getHeight();
        byte[] y = new byte[ySize];
        byte[] u = new byte[ySize / 4];
        byte[] v = new byte[ySize / 4];
        System.arraycopy(nv21, 0, y, 0, ySize);
        for (int i = 0; i < ySize / 4; i++) {
            v[i] = nv21[ySize + 2 * i];
            u[i] = nv21[ySize + 2 * i + 1];
        }
        feed(reader, y, u, v);
    }

    /** The camera gives an image of these planes to the reader; its listener runs on its handler. */
    private static void feed(ImageReader reader, byte[]... planes) {
        FED.put(reader, planes);
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The image of a reader, with the planes last given to that reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowFedImage extends ShadowImageReader.ShadowSurfaceImage {

        @RealObject
        private Image realImage;
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ImageReader reader = ReflectionHelpers.getField(realImage, "this$0");
                byte[][] fed = FED.get(reader);
                int width = reader.getWidth();
                planes = new Image.Plane[fed.length];
                for (int i = 0; i < fed.length; i++) {
                    // one plane is JPEG; three are Y, U, V with one byte a sample
                    planes[i] = new FedPlane(fed[i], fed.length == 1 ? 0 : (i == 0 ? width : width / 2),
                            fed.length == 1 ? 0 : 1);
                }
            }
            return planes.clone();
        }
    }

    private static final class FedPlane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;
        private final int pixelStride;

        FedPlane(byte[] bytes, int rowStride, int pixelStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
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
            return ByteBuffer.wrap(bytes);
        }
    }
}
