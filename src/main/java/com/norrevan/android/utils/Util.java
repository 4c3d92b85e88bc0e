package com.norrevan.android.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers for the pay and share calls: a blocking GET and the WeChat message pieces.
 */
public class Util {

    /** Blocking GET; the body's bytes, or null when the request fails. Call it off the main thread. */
    public static byte[] httpGet(String url) {
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).get().build()).execute();
            try {
                // A non-2xx status gives null, the same as a failure.
                return response.isSuccessful() ? response.body().bytes() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, gives null.
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycled only after compressing; the bitmap can't be drawn afterwards.
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static String buildTransaction(String type) {
        // Type plus current milliseconds; two calls in the same millisecond give the same id.
        return type + System.currentTimeMillis();
    }
}
