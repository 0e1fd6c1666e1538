package com.drateria.sdk.imaging2;

import android.content.Context;
import android.widget.FrameLayout;

import com.drateria.sdk.imagingcore.CameraSamplingPolicy;

/**
 * The camera2 sampler for devices whose still must be lit by the flash: the preview is lit by the
 * torch, the picture by the flash.
 */
public class SimpleCamera2ImagingSampler_torchThenFlash extends SimpleCamera2ImagingSampler {

    public SimpleCamera2ImagingSampler_torchThenFlash(Context context, FrameLayout cameraLayout, CameraSamplingPolicy policy) {
        super(context, cameraLayout, policy);
    }

    @Override
    protected boolean flashOnPicture() {
        return mUseFlash;
    }
}
