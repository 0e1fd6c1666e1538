package com.drateria.sdk.imagingcore.help;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Visual feedback on the camera layout.
 */
public class AnimationHelper {

    private static final long FLASH_DURATION_MS = 300;

    /**
     * Flashes the view white and fades it out, as feedback that a picture is being taken.
     */
    public static void startCameraFlashAnimation(Context context, ImageView imageView) {
        imageView.setBackgroundColor(Color.WHITE);
        AlphaAnimation flash = new AlphaAnimation(1.0f, 0.0f);
        flash.setDuration(FLASH_DURATION_MS);
        flash.setFillAfter(true);
        imageView.startAnimation(flash);
    }
}
