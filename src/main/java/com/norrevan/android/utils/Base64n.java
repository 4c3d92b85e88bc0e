package com.norrevan.android.utils;

import android.util.Base64;

/**
 * Base64 text of UTF-8 strings, the encoding of SPMyFileTool's cache file and keys.
 */
public class Base64n {
    public static String encode(String text) {
        // getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP gives a
        // single line.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        // DEFAULT decoding also accepts text broken into lines.
        return new String(Base64.decode(text, Base64.DEFAULT));
    }
}
