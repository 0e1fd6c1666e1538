package com.drateria.sdk.model.biometrics.exception;

/**
 * Exception thrown by the biometrics framework
 */
public class BiometricsException extends Exception {
    /**
     * Error code for when no error has occurred
     */
    public static final int NO_ERROR = -1;
    /**
     * The process failed due a to an unknown reason
     */
    public static final int ERROR_UNKNOWN = 0;
    /**
     * Failed to initialise the process
     */
    public static final int ERROR_INITIALIZATION = 1;
    /**
     * Caused by a runtime exception
     */
    public static final int ERROR_CAUSED_BY_UNCHECKED_EXCEPTION = 2;
    /**
     * Error executing the DetectingTask
     */
    public static final int ERROR_DETECTING_SUBJECT_EXCEPTION = 3;
    /**
     * Method for Detecting could not be found or is not implemented
     */
    public static final int ERROR_DETECTING_METHOD_NOT_FOUND = 4;
    /**
     * Error executing the DigestingTask
     */
    public static final int ERROR_DIGESTING_EXCEPTION = 5;
    /**
     * Method for Digesting could not be found or is not implemented
     */
    public static final int ERROR_DIGESTING_METHOD_NOT_FOUND = 6;
    /**
     * Managed attempts to prepare FP for Detection failed
     */
    public static final int ERROR_DIGESTING_RETRIES_EXCEEDED = 7;
    /**
     * Misconfiguration detected
     */
    public static final int ERROR_UNSUPPORTED_CONGIF = 8;
    /**
     * Error performing template related operation
     */
    public static final int ERROR_TEMPLATE_HANDLING = 9;
    /**
     * Initialization errors for Samplers;
     */
    public static final int ERROR_SAMPLER_INITIALIZATION = 100;

    /**
     * Negative, like NO_ERROR, so it sits outside the 0 to 9 and 100 groups.
     */
    public static final int ERROR_TIMEOUT = -10000;

    private final int code;

    /**
     * A message-only exception always reports ERROR_UNKNOWN as its code.
     */
    public BiometricsException(String message) {
        super(message);
        this.code = ERROR_UNKNOWN;
    }

    /**
     * The code is stored as given and never checked against the constants above.
     */
    public BiometricsException(Throwable throwable, int errorcode) {
        super(throwable);
        this.code = errorcode;
    }

    public BiometricsException(String detailMessage, int errorcode) {
        super(detailMessage);
        this.code = errorcode;
    }

    public BiometricsException(String detailMessage, Throwable throwable, int errorcode) {
        super(detailMessage, throwable);
        this.code = errorcode;
    }

    public int getErrorCode() {
        return code;
    }
}
