/*
 * Holds one image plane's byte buffer with its pixel and row strides; only the constructor assigns
 * them, and the getters return them unchanged.
 */
package com.drateria.sdk.imagingcore.model;

public class ImagePlane {
    private byte[] buffer;
    private int pixelStride;
    private int rowStride;

    public ImagePlane(byte[] buffer, int pixelStride, int rowStride) {
        this.buffer = buffer;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }

    /**
     * Returns the stored array itself, so writes through it change this plane's data.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getPixelStride() {
        return pixelStride;
    }

    public int getRowStride() {
        return rowStride;
    }
}
