package com.norrevan.android.global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain preferences of the app (search history and such), apart from the encrypted AppData.
 */
public class SPSaveData {
    private static final String NAME = "sp_save_data";

    private static SharedPreferences prefs(Context context) {
        // One private file holds all these values.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String key, String value) {
        // apply() writes to disk in the background; getString sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    /** "" when the key is not stored. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }
}
