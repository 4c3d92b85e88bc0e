// Stand-in for the native library libliverecord behind lsMediaNative (a Robolectric shadow): loads nothing; log lines go to the log file SetLogLevel names; every other native returns 0 or null (so getToken never reproduces a stored token).
package com.netease.LSMediaRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;

@Implements(lsMediaNative.class)
public class ShadowLsMediaNative {
    private static String logFile;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int SetLogLevel(int level, String fileName) {
        logFile = fileName;
        return 0;
    }

    @Implementation
    protected static int writeLog(String text) {
        if (logFile == null) {
            return -1;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(text);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
