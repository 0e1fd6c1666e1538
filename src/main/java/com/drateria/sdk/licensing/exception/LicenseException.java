package com.drateria.sdk.licensing.exception;

/**
 * Checked exception holding a message or a cause, with no error code.
 */
public class LicenseException extends Exception {
    public LicenseException(String message){
        super(message);
    }

    public LicenseException(Throwable cause){
        super(cause);
    }
}
