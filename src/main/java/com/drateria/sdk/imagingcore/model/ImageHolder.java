package com.drateria.sdk.imagingcore.model;

/**
 * An image holder class. It contains the data of a camera frame
 * and metadata like camera focus distance, extracted luminosity (lux) etc.
 */
public class ImageHolder {
    /**
     * Values for the format field. Neither the constructors nor the Builder check that a value is
     * one of these.
     */
    public static final int IMAGE_FORMAT_YUV = 0;
    public static final int IMAGE_FORMAT_GRAYSCALE = 1;
    public static final int IMAGE_FORMAT_RGB = 2;
    public static final int IMAGE_FORMAT_JPG = 3;
    public static final int IMAGE_FORMAT_RAW = 4;
    public static final int IMAGE_FORMAT_YUV_420 = 5;

    /**
     * Values for the lux field; the class does not restrict lux to these two.
     */
    public static final int LOWLUX = 0;
    public static final int HIGHLUX = 1;


    /**
     * Image holder data
     */
    public byte[] data;
    /**
     * The format of the image data (one of the IMAGE_FORMAT_* constants)
     */
    public int format;
    /**
     * width of the image
     */
    public int width;
    /**
     * height of the image
     */
    public int height;
    /**
     * luminosity extracted from an image.
     * 0=low lux, 1=high lux
     */
    public int lux;
    /**
     * image rotation
     */
    public int rotation;
    /**
     * horizontal fov of the sensor
     */
    public float horz_fov;

    /**
     * boolean to check if the flash is on or not.
     */
    public boolean useTorch;

    /**
     * The focus distance in cm each frame was taken with.
     */
    public double focus_distance_cm = 0;

    /**
     * Aspect ratio of the sensor pixels.
     */
    public float sensorAspectRatio;

    /**
     * Row and plane layout of the image data; not copied by the constructors.
     */
    public int rowStride;
    public int uvRowStride;
    public int uvPixelStride;

    public ImageHolder() {
    }

    /**
     * Shallow copy: data refers to the same object as in toCopy, so changes to the frame buffer
     * show through both holders.
     */
    public ImageHolder(ImageHolder toCopy) {
        this.data = toCopy.data;
        this.format = toCopy.format;
        this.data = toCopy.data;
        this.width = toCopy.width;
        this.height = toCopy.height;
        this.lux = toCopy.lux;
        this.rotation = toCopy.rotation;
        this.horz_fov = toCopy.horz_fov;
        this.useTorch = toCopy.useTorch;
        this.focus_distance_cm = toCopy.focus_distance_cm;
        this.sensorAspectRatio = toCopy.sensorAspectRatio;
    }

    /**
     * Fields never set on the builder arrive as Java defaults: null data, zero numbers, torch off.
     */
    public ImageHolder(Builder builder) {
        data = builder.data;
        format = builder.format;
        width = builder.width;
        height = builder.height;
        lux = builder.lux;
        rotation = builder.rotation;
        horz_fov = builder.horzFov;
        useTorch = builder.useTorch;
        focus_distance_cm = builder.focus_distance_cm;
        sensorAspectRatio = builder.sensorAspectRatio;
        data = builder.data;
    }

    /**
     * Leaves out data and the stride fields, so a large frame buffer never ends up in logs.
     */
    @Override
    public String toString() {
        return "ImageHolder{" +
                ", format=" + format +
                ", w=" + width +
                ", h=" + height +
                ", lux=" + lux +
                ", rotation=" + rotation +
                ", horizontal fov=" + horz_fov +
                ", torch on preview=" + useTorch +
                ", focus distance cm=" + focus_distance_cm +
                ", sensor Aspect Ratio=" + sensorAspectRatio +
                '}';
    }

    /**
     * Setters can be called in any order and overwrite earlier values. Nothing is validated.
     */
    static public class Builder {
        private byte[] data;
        private int format;
        private int width;
        private int height;
        private int lux;
        private int rotation;
        private float horzFov;
        private boolean useTorch;
        private double focus_distance_cm = 0;
        private float sensorAspectRatio;

        public ImageHolder.Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        public ImageHolder.Builder format(int format) {
            this.format = format;
            return this;
        }

        public ImageHolder.Builder width(int width) {
            this.width = width;
            return this;
        }

        public ImageHolder.Builder height(int height) {
            this.height = height;
            return this;
        }

        public ImageHolder.Builder lux(int lux) {
            this.lux = lux;
            return this;
        }

        public ImageHolder.Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ImageHolder.Builder horzFov(float horzFov) {
            this.horzFov = horzFov;
            return this;
        }

        public ImageHolder.Builder focus_distance_cm(double focus_distance_cm) {
            this.focus_distance_cm = focus_distance_cm;
            return this;
        }

        public ImageHolder.Builder useTorch(boolean useTorch) {
            this.useTorch = useTorch;
            return this;
        }

        public ImageHolder.Builder sensorAspectRatio(float sensorAspectRatio) {
            this.sensorAspectRatio = sensorAspectRatio;
            return this;
        }

        /**
         * Each call returns a new holder, but every holder built from one builder shares the same
         * data object.
         */
        public ImageHolder build() {
            return new ImageHolder(this);
        }
    }

}
