package com.drateria.sdk.core;

/**
 * A unit of work that yields a T: execute runs it on the calling thread, enqueue reports the
 * outcome through the callback instead.
 */
public interface Call<T> {

    T execute() throws Exception;

    void enqueue(Callback<T> callback);
}
