package com.drateria.sdk.core.http;

import androidx.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.ResponseBody;

/**
 * Both bodies are nullable. getBody is meant for successful responses, and getErrorBody holds the
 * raw body otherwise.
 */
public class Response<T> {

    private final okhttp3.Response mRawResponse;
    private final T mBody;
    private final ResponseBody mErrorBody;

    /**
     * The constructor is package-private, so only this package creates instances.
     */
    Response(okhttp3.Response rawResponse, @Nullable T body, @Nullable ResponseBody errorBody) {
        mRawResponse = rawResponse;
        mBody = body;
        mErrorBody = errorBody;
    }

    /**
     * The raw response from the raw client.
     */
    public okhttp3.Response getRaw() {
        return mRawResponse;
    }

    /**
     * HTTP status code.
     */
    public int getCode() {
        // Status, message and headers read straight through to the raw response, so it must not be
        // null.
        return mRawResponse.code();
    }

    /**
     * HTTP status message.
     */
    public String getMessage() {
        return mRawResponse.message();
    }

    /**
     * HTTP headers.
     */
    public Headers getHeaders() {
        return mRawResponse.headers();
    }

    /**
     * Returns true if code() is in the range [200..300).
     */
    public boolean isSuccessful() {
        return mRawResponse.isSuccessful();
    }

    /**
     * The deserialized response body of a {@linkplain #isSuccessful() successful} response.
     */
    @Nullable
    public T getBody() {
        return mBody;
    }

    @Nullable
    public ResponseBody getErrorBody() {
        // An okhttp ResponseBody is a one-shot stream: read it once, then close it.
        return mErrorBody;
    }

    @Override
    public String toString() {
        return mRawResponse.toString();
    }
}
