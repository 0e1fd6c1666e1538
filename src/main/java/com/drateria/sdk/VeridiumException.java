/*
 * Unchecked SDK exception whose four constructors pass message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.drateria.sdk;

public class VeridiumException extends RuntimeException {

    public VeridiumException() {
    }

    public VeridiumException(String message) {
        super(message);
    }

    public VeridiumException(String message, Throwable cause) {
        super(message, cause);
    }

    public VeridiumException(Throwable cause) {
        super(cause);
    }
}
