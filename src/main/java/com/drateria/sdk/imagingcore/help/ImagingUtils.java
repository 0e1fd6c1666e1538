package com.drateria.sdk.imagingcore.help;

import com.drateria.sdk.imagingcore.model.ImageHolder;

/**
 * Frame resizing for preview processing.
 */
public class ImagingUtils {

    /**
     * The whole factor by which the frame can be divided and still be at least
     * desiredWidth x desiredHeight; 1 at the least. For example 1920x1080 to 480x270 gives 4.
     */
    public static int getScaleFactor(ImageHolder imageHolder, int desiredWidth, int desiredHeight) {
        return Math.max(1, Math.min(imageHolder.width / desiredWidth, imageHolder.height / desiredHeight));
    }

    /**
     * Subsamples an NV21 frame by getScaleFactor into buffer and points the holder at it, with
     * the new width and height. A buffer that is null or too small is replaced by a new one.
     */
    public static void downsampleYUVFrame(ImageHolder imageHolder, int desiredWidth, int desiredHeight, byte[] buffer) {
        int factor = getScaleFactor(imageHolder, desiredWidth, desiredHeight);
        if (factor == 1) {
            return;
        }
        int width = imageHolder.width;
        int height = imageHolder.height;
        // even sizes, so every 2x2 block keeps its chroma pair
        int outWidth = (width / factor) & ~1;
        int outHeight = (height / factor) & ~1;
        int outSize = outWidth * outHeight * 3 / 2;
        if (buffer == null || buffer.length < outSize) {
            buffer = new byte[outSize];
        }
        byte[] in = imageHolder.data;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                buffer[y * outWidth + x] = in[y * factor * width + x * factor];
            }
        }
        int inChroma = width * height;
        int outChroma = outWidth * outHeight;
        for (int y = 0; y < outHeight / 2; y++) {
            for (int x = 0; x < outWidth / 2; x++) {
                int src = inChroma + y * factor * width + 2 * x * factor;
                int dst = outChroma + y * outWidth + 2 * x;
                buffer[dst] = in[src];
                buffer[dst + 1] = in[src + 1];
            }
        }
        imageHolder.data = buffer;
        imageHolder.width = outWidth;
        imageHolder.height = outHeight;
    }
}
