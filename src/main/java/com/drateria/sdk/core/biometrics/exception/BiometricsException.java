/*
 * Checked exception for the biometrics code that carries an integer error code next to the usual
 * message and cause, so callers branch on getErrorCode() rather than on subclasses; codes 0 to 9
 * form one block and the sampler code starts at 100.
 */
package com.drateria.sdk.core.biometrics.exception;

public class BiometricsException extends Exception {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_INITIALIZATION = 1;
    public static final int ERROR_CAUSED_BY_UNCHECKED_EXCEPTION = 2;
    public static final int ERROR_DETECTING_SUBJECT_EXCEPTION = 3;
    public static final int ERROR_DETECTING_METHOD_NOT_FOUND = 4;
    public static final int ERROR_DIGESTING_EXCEPTION = 5;
    public static final int ERROR_DIGESTING_METHOD_NOT_FOUND = 6;
    public static final int ERROR_DIGESTING_RETRIES_EXCEEDED = 7;
    public static final int ERROR_TEMPATE_HANDLING = 8;
    public static final int ERROR_CAPTURE_SEQUENCE = 9;

    public static final int ERROR_SAMPLER_INITIALIZATION = 100;

    /**
     * Set once by each of the three constructors and never derived from the cause.
     */
    private final int code;

    public BiometricsException(Throwable cause, int errorCode) {
        super(cause);
        code = errorCode;
    }

    public BiometricsException(String message, int errorCode) {
        super(message);
        code = errorCode;
    }

    public BiometricsException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        code = errorCode;
    }

    public int getErrorCode(){
        return code;
    }
}
