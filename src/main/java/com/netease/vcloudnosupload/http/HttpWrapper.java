/*
 * Sends a single POST through HttpURLConnection with the body encoded as UTF-8, then reads the
 * whole response into a string. Status and text come back in an HttpResult; an IOException passes
 * to the caller, and VcloudHttpEngine turns it into code -1.
 */
package com.netease.vcloudnosupload.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** One HTTP POST and its answer. */
public class HttpWrapper {

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;

    public static class HttpResult<T> {
        public int code;
        public T obj;
    }

    /** Posts body with the headers; the result holds the status code and the response text. */
    static HttpResult<String> post(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            HttpResult<String> result = new HttpResult<>();
            result.code = conn.getResponseCode();
            // Statuses below 400 read the normal stream; 400 and above read getErrorStream, which
            // can be null, and then obj ends up as an empty string.
            InputStream in = result.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            // The text is always decoded as UTF-8, whatever charset the response declares.
            result.obj = text.toString("UTF-8");
            return result;
        } finally {
            // Runs on success and on exception alike, so the connection is dropped before any
            // IOException reaches the caller.
            conn.disconnect();
        }
    }
}
