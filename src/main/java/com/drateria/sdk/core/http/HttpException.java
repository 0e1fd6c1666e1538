/*
 * Unchecked exception for an unsuccessful HTTP call. It carries the status code, the status
 * message and the Response that produced it.
 */
package com.drateria.sdk.core.http;

public class HttpException extends RuntimeException {

    /**
     * HTTP response status code
     */
    private final int mCode;

    private final String mHttpMessage;

    /**
     * Transient, so Java serialization skips it and getResponse returns null on a deserialized
     * copy.
     */
    private final transient Response<?> mResponse;

    public HttpException(int code, String httpMessage, Response<?> response) {
        // For example, code 404 with "Not Found" gives the message "HTTP 404 Not Found".
        super("HTTP " + code + " " + httpMessage);
        mCode = code;
        mHttpMessage = httpMessage;
        mResponse = response;
    }

    public int getCode() {
        return mCode;
    }

    public String getHttpMessage() {
        return mHttpMessage;
    }

    public Response<?> getResponse() {
        return mResponse;
    }
}
