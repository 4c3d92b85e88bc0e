package com.netease.vcloud.video;

import android.util.Log;

/**
 * Log output of the vcloud video part.
 */
public abstract class AbstractLog {
    public static void e(String tag, String msg, Throwable e) {
        // Goes to logcat at error level, with the stack trace.
        Log.e(tag, msg, e);
    }
}
