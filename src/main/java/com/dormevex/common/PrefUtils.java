/*
 * Static helpers that turn a string resource id into a key and read or write the app's default
 * shared preferences, storing ints and floats as text. Writes use apply, so they are committed
 * asynchronously.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences by key resource. Numbers are kept as strings,
 * the form in which the preference screen's list preferences store them.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, int keyId, boolean defValue) {
        return prefs(context).getBoolean(context.getString(keyId), defValue);
    }

    public static int getInt(Context context, int keyId, int defValue) {
        try {
            // A missing key parses the default's own text back, so defValue 3 returns 3. Stored
            // text such as "abc" throws NumberFormatException and also yields the default.
            return Integer.parseInt(prefs(context).getString(context.getString(keyId), String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static float getFloat(Context context, int keyId, float defValue) {
        try {
            // Works the same way for floats: a stored "1.5" returns 1.5f, and unparsable text
            // falls back to defValue.
            return Float.parseFloat(prefs(context).getString(context.getString(keyId), String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void setBoolean(Context context, int keyId, boolean value) {
        prefs(context).edit().putBoolean(context.getString(keyId), value).apply();
    }

    public static void setInt(Context context, int keyId, int value) {
        prefs(context).edit().putString(context.getString(keyId), String.valueOf(value)).apply();
    }

    public static void setFloat(Context context, int keyId, float value) {
        prefs(context).edit().putString(context.getString(keyId), String.valueOf(value)).apply();
    }
}
