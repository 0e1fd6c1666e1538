package com.drateria.sdk.licensing.exception;

/**
 * A licence that failed validation, with the native status code (a LicenseStatus code).
 */
public class LicenseValidationException extends LicenseException {

    private final int mCode;

    public LicenseValidationException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
