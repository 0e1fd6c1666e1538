package com.drateria.sdk.core.http;

/**
 * Receives the outcome of {@link HttpCall#enqueue}: the deserialized body, or what went wrong.
 */
public interface HttpCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
