package com.drateria.sdk.core.exception;

/**
 * Checked exception holding only a message, with no error code.
 */
public class LicenseException extends Exception {
    public LicenseException(String message){
        super(message);
    }
}
