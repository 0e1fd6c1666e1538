/*
 * Checked exception pairing a message with an int reason code, such as CAMERA_ERROR or NO_SUPPORT.
 */
package com.drateria.sdk.fourf.camera;

public class FourFCameraException extends Exception {
    public static final int CAMERA_ERROR = 1;

    public static final int NO_SUPPORT = 2;

    private final int mReason;

    /**
     * The reason is stored as given, without checking it against the two constants.
     */
    public FourFCameraException(int reason, String error_message) {
        super(error_message);
        this.mReason = reason;
    }

    public final int getReason() {
        return this.mReason;
    }
}
