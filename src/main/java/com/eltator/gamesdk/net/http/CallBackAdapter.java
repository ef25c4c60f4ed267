package com.eltator.gamesdk.net.http;

import com.google.gson.Gson;

/**
 * Receives a server response on the main thread, parsed into T.
 */
public abstract class CallBackAdapter<T> {
    /**
     * ret handed to onError when no response could be read or parsed.
     */
    public static final int ERROR_NO_RESPONSE = -1;

    /**
     * T is erased at runtime, so Gson needs the class to build the entity.
     */
    private final Class<T> clazz;

    public CallBackAdapter(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Every parsed response comes here, whatever its ret.
     */
    protected abstract void onNext(T entity);

    /**
     * Does nothing by default, so failures go unheard unless a subclass overrides this.
     */
    protected void onError(int ret, String msg) {
    }

    void onResponse(String body) {
        T entity;
        try {
            // Gson throws JsonSyntaxException, a RuntimeException, on malformed text and returns
            // null for an empty body.
            entity = new Gson().fromJson(body, clazz);
        } catch (RuntimeException e) {
            onError(ERROR_NO_RESPONSE, e.toString());
            return;
        }
        if (entity == null) {
            onError(ERROR_NO_RESPONSE, "empty response");
        } else {
            onNext(entity);
        }
    }
}
