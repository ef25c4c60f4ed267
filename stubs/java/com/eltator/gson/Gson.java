/*
 * Stand-in for the SDK maker's repackaged Gson. It hands each call on to com.google.gson.Gson.
 */
package com.eltator.gson;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
