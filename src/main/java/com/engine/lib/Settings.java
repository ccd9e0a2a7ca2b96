/*
 * Reads and writes integer values in the default shared preferences under keys the caller gives.
 */
package com.engine.lib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Integer values kept in the app's default shared preferences.
 */
public class Settings {
    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        // apply updates the in-memory preferences at once and writes to disk later, with no result
        // to check.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
