package com.netease.LSMediaFilter.utils;

import android.content.Context;

/**
 * Process-wide settings of the filter part; lsMediaCapture publishes its context here.
 */
public class MagicParams {
    /**
     * Static, so one context is shared by every capture in the process.
     */
    public static Context context;
}
