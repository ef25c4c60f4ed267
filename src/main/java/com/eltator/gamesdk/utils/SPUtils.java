/*
 * Stores and removes string values in one private SharedPreferences file named eltator_sdk, which
 * the tests open by that same name.
 */
package com.eltator.gamesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in one SharedPreferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "eltator_sdk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background.
        sp(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
