/*
 * Reads a boolean from the app's default shared preferences, giving defaultValue when the key is
 * absent.
 */
package com.tallevel.voicechanger.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs {
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
