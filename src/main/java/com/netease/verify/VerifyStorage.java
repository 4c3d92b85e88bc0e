/*
 * Wraps the private "verify" SharedPreferences file, whose gap, cycleTime and token entries
 * callers reach through prefs directly.
 */
package com.netease.verify;

import android.content.Context;
import android.content.SharedPreferences;

public final class VerifyStorage {
    private final String prefsName = "verify";
    private final String gapKey = "gap";
    private final String cycleTimeKey = "cycleTime";
    private final String tokenKey = "token";

    SharedPreferences prefs;

    public VerifyStorage(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
