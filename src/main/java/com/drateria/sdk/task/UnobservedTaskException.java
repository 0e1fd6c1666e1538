/*
 * Unchecked exception whose sole constructor wraps a given throwable as its cause.
 */
package com.drateria.sdk.task;

public class UnobservedTaskException extends RuntimeException {
    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public UnobservedTaskException(Throwable cause) { super(cause); }
}
