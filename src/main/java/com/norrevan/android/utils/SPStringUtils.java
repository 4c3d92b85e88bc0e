/*
 * Treats null, empty and whitespace-only text, e.g. "  ", as empty.
 */
package com.norrevan.android.utils;

public class SPStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
