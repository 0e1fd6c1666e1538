package com.drateria.sdk.fourfexport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.imaging.SimpleCameraImagingSampler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Test support, the host's Camera1 hardware for ExportFlow: a back camera with autofocus and a
 * torch. It opens the sampler's surface, answers each preview buffer the sampler queues with a
 * frame (NV21) of the preview picture, ends each focus with success, and its pictures are the
 * picture file (the shadow below, named in robolectric.properties).
 */
public final class Camera1Device implements ExportFlow.Device {

    private static byte[] picture = new byte[0];

    private final BufferedImage preview;
    private byte[] frame;
    private SimpleCameraImagingSampler surfaced;
    private int buffers;

    /** Previews of the preview file and pictures of the picture file (input files). */
    public Camera1Device(String previewFile, String pictureFile) throws Exception {
        preview = ImageIO.read(new ByteArrayInputStream(ExportFlow.input(previewFile)));
        picture = ExportFlow.input(pictureFile);
    }

    public static void install(Context ctx) {
        pictureFocusAreas = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Override
    public void step(Activity activity) throws Exception {
        SimpleCameraImagingSampler sampler = ExportFlow.find(activity, SimpleCameraImagingSampler.class);
        if (sampler == null) {
            return;
        }
        if (sampler != surfaced) {
            surfaced = sampler;
            sampler.surfaceCreated(sampler.getHolder());
            sampler.surfaceChanged(sampler.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        }
        Camera camera = (Camera) BehindLicence.get(SimpleCameraImagingSampler.class, sampler, "mCamera");
        if (camera == null) {
            return;
        }
        ShadowCamera shadow = shadowOf(camera);
        if (shadow.hasRequestedAutoFocus()) {
            shadow.invokeAutoFocusCallback(true, camera);
        }
        int queued = shadow.getAddedCallbackBuffers().size();
        if (queued > buffers) {
            buffers = queued;
            shadow.invokePreviewCallback(frame(camera.getParameters().getPreviewSize()));
        }
    }

    /** The preview picture scaled to the preview size, as NV21 (luminance, then neutral colour). */
    private byte[] frame(Camera.Size size) {
        if (frame == null || frame.length != size.width * size.height * 3 / 2) {
            frame = nv21(preview, size.width, size.height);
        }
        return frame;
    }

    /** The picture scaled to width x height, as NV21 (luminance, then neutral colour). */
    static byte[] nv21(BufferedImage preview, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = preview.getRGB(x * preview.getWidth() / width, y * preview.getHeight() / height);
                frame[y * width + x] = (byte) ((299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000);
            }
        }
        return frame;
    }

    /** The focus areas the camera held when it took its last picture. */
    static String pictureFocusAreas;

    /**
     * Camera1 with the view angles of a phone's back camera, whose pictures are the device's picture
     * file. As a phone's, it keeps its own parameters: get and set hand over copies.
     */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {

        @RealObject
        private Camera camera;

        private Camera.Parameters copy(Camera.Parameters parameters) {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, camera));
            copy.unflatten(parameters.flatten());
            return copy;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("horizontal-view-angle") == null) {
                parameters.set("horizontal-view-angle", "62.0");
                parameters.set("vertical-view-angle", "48.0");
            }
            return copy(parameters);
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            super.setParameters(copy(parameters));
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            pictureFocusAreas = super.getParameters().get("focus-areas");
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture.clone(), camera);
            }
        }
    }
}
