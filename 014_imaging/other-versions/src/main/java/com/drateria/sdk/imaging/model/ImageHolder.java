/*
 * Holds one camera frame and its capture metadata (lux, rotation, horizontal field of view, torch
 * use, sensor aspect ratio). Pixels live either in the single data array or, when format is
 * IMAGE_FORMAT_YUV_420, in three plane ByteBuffers described by row and pixel strides. Instances
 * come from the fluent Builder, whose build() hands itself to the Builder constructor, or from the
 * copy constructor. Both paths assign references rather than duplicating pixels, so holders made
 * from one source share the same array and buffers. toString picks its layout from format.
 */
package com.drateria.sdk.imaging.model;

import java.nio.ByteBuffer;

public class ImageHolder {


    /**
     * Of these format codes, only IMAGE_FORMAT_YUV_420 changes behaviour: it decides which fields
     * the constructors copy and what toString prints.
     */
    public static final int IMAGE_FORMAT_YUV = 0;
    public static final int IMAGE_FORMAT_GRAYSCALE = 1;
    public static final int IMAGE_FORMAT_RGB = 2;
    public static final int IMAGE_FORMAT_JPG = 3;
    public static final int IMAGE_FORMAT_RAW = 4;
    public static final int IMAGE_FORMAT_YUV_420 = 5;
    public static final int LOWLUX = 0;
    public static final int HIGHLUX = 1;

    public int format;
    public byte[] data;
    public ByteBuffer buffer_Y;
    public ByteBuffer buffer_u;
    public ByteBuffer buffer_v;
    /**
     * The three stride fields are filled by the constructors only for IMAGE_FORMAT_YUV_420. For
     * other formats they stay 0.
     */
    public int width, height, lux, rotation, rowStride, uvRowStride, uvPixelStride;
    public float horz_fov, sensorAspectRatio;
    public boolean useTorch;

    public ImageHolder() {
    }

    /**
     * Shallow copy: data and the plane buffers are shared with src, so writes through one holder
     * show in the other. Buffers and strides are taken only for IMAGE_FORMAT_YUV_420 and stay null
     * or 0 otherwise. The data array is copied in both branches.
     */
    public ImageHolder(ImageHolder src) {
        this.data = src.data;
        this.format = src.format;
        if (this.format == ImageHolder.IMAGE_FORMAT_YUV_420) {
            this.buffer_Y = src.buffer_Y;
            this.buffer_u = src.buffer_u;
            this.buffer_v = src.buffer_v;
            this.rowStride = src.rowStride;
            this.uvRowStride = src.uvRowStride;
            this.uvPixelStride = src.uvPixelStride;
            this.width = src.width;
            this.height = src.height;
        } else {
            this.data = src.data;
            this.width = src.width;
            this.height = src.height;
        }
        this.lux = src.lux;
        this.rotation = src.rotation;
        this.horz_fov = src.horz_fov;
        this.useTorch = src.useTorch;
        this.sensorAspectRatio = src.sensorAspectRatio;
    }

    /**
     * Metadata and data are always copied. Plane buffers and strides are kept only when format is
     * IMAGE_FORMAT_YUV_420, so any set on a builder with another format are dropped. A builder
     * that never called format() has format 0, which equals IMAGE_FORMAT_YUV.
     */
    public ImageHolder(Builder builder) {
        this.data = builder.data;
        this.format = builder.format;
        this.width = builder.width;
        this.height = builder.height;
        this.lux = builder.lux;
        this.rotation = builder.rotation;
        this.horz_fov = builder.horzFov;
        this.useTorch = builder.useTorch;
        this.sensorAspectRatio = builder.sensorAspectRatio;

        if (this.format == ImageHolder.IMAGE_FORMAT_YUV_420) {
            this.buffer_Y = builder.buffer_Y;
            this.buffer_u = builder.buffer_u;
            this.buffer_v = builder.buffer_v;
            this.rowStride = builder.rowStride;
            this.uvPixelStride = builder.uvPixelStride;
            this.uvRowStride = builder.uvRowStride;
        } else {
            this.data = builder.data;
        }
    }


    @Override
    public String toString() {
        // The non-YUV_420 branch reads data.length, so data must be set. The YUV_420 branch calls
        // buffer_Y.isDirect(), so buffer_Y must be set.
        if (format != IMAGE_FORMAT_YUV_420) {
            return "ImageHolder{" +
                    "data.length=" + data.length +
                    "bytes,, format=" + format +
                    ", w=" + width +
                    ", h=" +height +
                    ", lux=" + lux +
                    ", rotation=" + rotation +
                    ", horizontal fov=" + horz_fov +
                    ", torch on preview=" + useTorch +
                    ", sensor Aspect Ratio=" + sensorAspectRatio +
                    '}';
        }

        return "ImageHolder{" +
                ", format=" + format + " data is direct "+buffer_Y.isDirect() +
                ", w=" + width +
                ", h=" +height +
                ", lux=" + lux +
                ", rotation=" + rotation +
                ", horizontal fov=" + horz_fov +
                ", torch on preview=" + useTorch +
                ", sensor Aspect Ratio=" + sensorAspectRatio +
                ", rowStride=" + rowStride +
                ", uvRooStride="+uvRowStride+
                ", uvPixelStride="+uvPixelStride+
                '}';

    }

    /**
     * Each setter stores one value and returns this for chaining. Any field left unset keeps its
     * Java default (0, null or false) in the built holder.
     */
    public static class Builder {
        private int format;
        private byte[] data;
        private ByteBuffer buffer_Y;
        private ByteBuffer buffer_u;
        private ByteBuffer buffer_v;
        private int width, height, lux, rotation, rowStride, uvRowStride, uvPixelStride;
        private float horzFov, sensorAspectRatio;
        private boolean useTorch;

        public Builder() {
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        /**
         * Sets the Y plane. Like data_u and data_v, it reaches the holder only when format is
         * IMAGE_FORMAT_YUV_420.
         */
        public Builder data_Y(ByteBuffer data){
            this.buffer_Y = data;
            return this;
        }

        public Builder data_u(ByteBuffer data){
            this.buffer_u = data;
            return this;
        }

        public Builder data_v(ByteBuffer data){
            this.buffer_v = data;
            return this;
        }

        public Builder format(int format) {
            this.format = format;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder lux(int lux) {
            this.lux = lux;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder horzFov(float horzFov) {
            this.horzFov = horzFov;
            return this;
        }

        public Builder useTorch(boolean useTorch) {
            this.useTorch = useTorch;
            return this;
        }

        public Builder sensorAspectRatio(float sensorAspectRatio) {
            this.sensorAspectRatio = sensorAspectRatio;
            return this;
        }

        public Builder rowStride(int rowStride){
            this.rowStride = rowStride;
            return this;
        }

        public Builder uvPixelStride(int uvPixelStride){
            this.uvPixelStride = uvPixelStride;
            return this;
        }

        public Builder uvRowStride(int uvRowStride){
            this.uvRowStride = uvRowStride;
            return this;
        }

        /**
         * May be called more than once. Every holder it returns shares the builder's array and
         * buffer references.
         */
        public ImageHolder build() {
            return new ImageHolder(this);
        }
    }

}
