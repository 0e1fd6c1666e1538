/*
 * Checked exception signalling that the SDK could not initialize; each of its three constructors
 * passes a message, a cause, or both straight to Exception.
 */
package com.drateria.sdk.model.exception;

/**
 * Informs about SDK can't initialize for any reason.
 */
public class SDKInitializationException extends Exception {

    public SDKInitializationException(String errorMessage) {
        super(errorMessage);
    }

    public SDKInitializationException(final Throwable throwable) {
        super(throwable);
    }

    public SDKInitializationException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }

}
