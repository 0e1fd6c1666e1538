package com.drateria.sdk.support;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.widget.FrameLayout;

import com.drateria.sdk.imaging.SamsungCameraImagingSampler;
import com.drateria.sdk.imaging.SimpleCameraImagingSampler;
import com.drateria.sdk.imaging2.SimpleCamera2ImagingSampler;
import com.drateria.sdk.imaging2.SimpleCamera2ImagingSampler_torchThenFlash;
import com.drateria.sdk.imagingcore.CameraLayoutDecorator;
import com.drateria.sdk.imagingcore.CameraSamplingPolicy;
import com.drateria.sdk.imagingcore.help.Camera2Helper;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.model.help.Devices;

import java.util.List;

/**
 * A factory to determine the proper implementation of {@link IBiometricSampler}
 * associated with the device.
 *
 */
public abstract class AbstractCameraBiometricSamplerFactory implements
        IBiometricSamplerFactory<ImageHolder, RectF[]> {

    private static final String LOG_TAG = AbstractCameraBiometricSamplerFactory.class.getName();
    /**
     * Used for the Camera2 compatibility check and passed to every sampler.
     */
    private final Context activityContext;

    public AbstractCameraBiometricSamplerFactory(Context ctx) {
        this.activityContext = ctx;
    }

    /**
     * @return the layout in which the camera will be inflated.
     */
    protected abstract FrameLayout createCameraLayout();

    /**
     * Will add various decorations on the camera layout to provide science
     * processing results or UI feedback to the user. See
     * {@link CameraLayoutDecorator} and its implementor classes for details.
     *
     * @return a list of decorators to be inflated on the
     *         {@link #createCameraLayout()} in the given layout order.
     */
    protected abstract List<CameraLayoutDecorator> createCameraLayoutDecorators();

    /**
     * If {@link Build.VERSION_CODES#LOLLIPOP_MR1} is available and the camera
     * supports <code>CAMERA2</code> API, we use this API. For some devices with
     * known bugs in Camera implementation, particular workarounds have been
     * implemented. In the default case, we are using the
     * {@link android.hardware.Camera} API.
     */
    @Override
    public IBiometricSampler<ImageHolder, RectF[]> createBiometricSampler() {
        // Camera2 is used only on API 22 or later and when the device reports compatibility.
        // Because this check comes first, the Sony and Galaxy S5 checks apply only within their
        // own branches.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Camera2Helper.isCamera2Compatible(activityContext)) {
            if (Devices.isSonyDevice()) {
                // Each call asks the abstract methods for a fresh layout, policy and decorator
                // list. Implementations are called once per sampler created.
                SimpleCamera2ImagingSampler_torchThenFlash cameraSampler = new SimpleCamera2ImagingSampler_torchThenFlash(activityContext, createCameraLayout(), createCameraPolicy());
                // Decorators are added in list order, which is the order they are inflated on the
                // layout.
                cameraSampler.addDecorators(createCameraLayoutDecorators());
                Log.d(LOG_TAG, "Using " + cameraSampler.getClass().getName());
                // Raw cast, so the sampler's type parameters are not checked against ImageHolder
                // and RectF[].
                return (IBiometricSampler) cameraSampler;
            }
            SimpleCamera2ImagingSampler cameraSampler = new SimpleCamera2ImagingSampler(activityContext, createCameraLayout(), createCameraPolicy());
            cameraSampler.addDecorators(createCameraLayoutDecorators());
            Log.d(LOG_TAG, "Using " + cameraSampler.getClass().getName());
            return (IBiometricSampler) cameraSampler;
        } else if (Devices.isSamsungGalaxyS5Device()) {
            SamsungCameraImagingSampler cameraSampler = new SamsungCameraImagingSampler(activityContext, createCameraLayout(), createCameraPolicy());
            cameraSampler.addDecorators(createCameraLayoutDecorators());
            Log.d(LOG_TAG, "Using " + cameraSampler.getClass().getName());
            return (IBiometricSampler) cameraSampler;
        } else {
            // Fallback for all other devices, using the android.hardware.Camera API.
            SimpleCameraImagingSampler cameraSampler = new SimpleCameraImagingSampler(activityContext, createCameraLayout(), createCameraPolicy());
            cameraSampler.addDecorators(createCameraLayoutDecorators());
            Log.d(LOG_TAG, "Using " + cameraSampler.getClass().getName());
            return (IBiometricSampler) cameraSampler;
        }
    }

    /**
     * Sampling policy for the images. Should be used to discard low quality
     * images.
     *
     * @return the sampling policy used by the camera sampler.
     */
    protected abstract CameraSamplingPolicy createCameraPolicy();

}
