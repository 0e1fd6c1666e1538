package com.drateria.sdk.core.http;

import java.io.IOException;

/**
 * T is the deserialized result type. execute blocks the calling thread, while enqueue reports
 * through the callback instead.
 */
public interface HttpCall<T> {

    enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Synchronously send the request and return its response.
     *
     * @throws IOException        if a problem occurred talking to the server.
     * @throws HttpException if the server call was not successful
     */
    T execute() throws IOException, HttpException;

    /**
     * Asynchronously send the request and notify {@code callback} of its response or if an error
     * occurred talking to the server, creating the request, or processing the response.
     */
    void enqueue(HttpCallback<T> callback);

}
