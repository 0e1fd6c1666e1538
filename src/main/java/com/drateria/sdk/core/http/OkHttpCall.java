package com.drateria.sdk.core.http;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ResponseBody;

/**
 * An {@link HttpCall} on an okhttp call: a 2xx body is decoded with Gson into the result type,
 * any other reply becomes an {@link HttpException} carrying the raw error body.
 */
public class OkHttpCall<T> implements HttpCall<T> {

    private static final Gson GSON = new Gson();

    private final Call mCall;
    private final Type mType;

    public OkHttpCall(Call call, Type type) {
        mCall = call;
        mType = type;
    }

    public OkHttpCall(Call call, Class<T> type) {
        this(call, (Type) type);
    }

    @Override
    public T execute() throws IOException, HttpException {
        return parse(mCall.execute());
    }

    @Override
    public void enqueue(final HttpCallback<T> callback) {
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                T result;
                try {
                    result = parse(raw);
                } catch (Throwable t) {
                    callback.onFailure(t);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    private T parse(okhttp3.Response raw) throws IOException {
        ResponseBody body = raw.body();
        if (!raw.isSuccessful()) {
            throw new HttpException(raw.code(), raw.message(), new Response<T>(raw, null, body));
        }
        try {
            return body == null ? null : GSON.<T>fromJson(body.charStream(), mType);
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }
}
