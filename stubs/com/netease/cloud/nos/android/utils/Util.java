// Stand-in for the cloud-storage (NOS) Android client: its saved upload contexts.
package com.netease.cloud.nos.android.utils;

import android.content.Context;

public class Util {

    /** Saves value under key in the client's preferences. */
    public static void setData(Context context, String key, String value) {
        context.getSharedPreferences("nos_upload", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
