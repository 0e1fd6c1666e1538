package com.drateria.sdk.fourf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Colours of the 4F dialog images: each image comes as a background shape and a foreground
 * symbol drawn over it, and each is tinted with its colour.
 */
public class UICustomization {

    private static final int BACKGROUND_COLOR = Color.rgb(0x15, 0x65, 0xC0);
    private static final int FOREGROUND_COLOR = Color.WHITE;

    public static Drawable getImageWithBackgroundColor(Drawable image) {
        return tint(image, BACKGROUND_COLOR);
    }

    public static Drawable getImageWithForegroundColor(Drawable image) {
        return tint(image, FOREGROUND_COLOR);
    }

    private static Drawable tint(Drawable image, int color) {
        // mutate() keeps the tint off the drawable state shared with other users of the resource.
        Drawable tinted = image.mutate();
        tinted.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return tinted;
    }
}
