package com.drateria.sdk.core;

/**
 * Receives the outcome of {@link Call#enqueue}: the result, or what went wrong.
 */
public interface Callback<T> {

    void onSuccess(T value);

    void onFailure(Throwable t);
}
