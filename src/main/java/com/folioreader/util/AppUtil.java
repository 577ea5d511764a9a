/*
 * Stores the reader's Config as Gson JSON under one key in a private preferences file, so
 * getSavedConfig parses back whatever saveConfig last wrote.
 */
package com.folioreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.folioreader.Config;
import com.google.gson.Gson;

/**
 * Keeps the reader's Config in the library's own preferences.
 */
public class AppUtil {
    private static final String PREF_NAME = "folioreader";
    private static final String KEY_CONFIG = "config";

    /**
     * Returns null until a config has been saved.
     */
    public static Config getSavedConfig(Context context) {
        // The null default marks the never-saved case, which is returned as a null Config instead
        // of being parsed.
        String json = prefs(context).getString(KEY_CONFIG, null);
        return json == null ? null : new Gson().fromJson(json, Config.class);
    }

    public static void saveConfig(Context context, Config config) {
        prefs(context).edit().putString(KEY_CONFIG, new Gson().toJson(config)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
