/*
 * Runs one request on the calling thread and reports through exactly one callback method. For
 * HTTPS it installs the socket factory from SslContextFactory when that returns a context. It sets
 * 3-second timeouts, then Content-Type, then the extra headers; it writes the body only when one
 * is given, and reads the 2xx stream or the error stream. Any exception along the way, including
 * one thrown inside onSuccess, is reported to onFailure as its string form.
 */
package com.netease.verify.ssl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * One HTTP(S) request, run on the caller's thread: sends the body with the headers and reports the
 * response text of a 2xx answer to onSuccess, anything else to onFailure.
 */
public final class HttpRequest implements Runnable {
    public interface ResponseCallback {
        void onSuccess(String response);

        void onFailure(String msg);
    }

    private final String method;
    private final String url;
    private final String body;
    private final ResponseCallback callback;
    /**
     * Public and read only inside run, so they must be set before run is called; either may stay
     * null.
     */
    public Map<String, String> headers;
    public String contentType;

    public HttpRequest(String method, String url, String body, ResponseCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Plain HTTP connections skip this, and a null context leaves the platform's default
            // socket factory in place.
            if (conn instanceof HttpsURLConnection) {
                SSLContext ssl = SslContextFactory.getSslContext();
                if (ssl != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
                }
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod(method);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            // Set after contentType, so a Content-Type entry in headers replaces it, since
            // setRequestProperty overwrites.
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // With no body, doOutput stays false and nothing is written, so the request goes out
            // with just the method and headers.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // The 2xx test divides by 100: 204 gives 2 and counts as success, while 304 gives 3
            // and reads the error stream.
            InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            if (code / 100 == 2) {
                callback.onSuccess(text.toString("UTF-8"));
            } else {
                // For example a 404 with body "not found" gives "HTTP 404 not found"; when there
                // is no error stream the text part is empty.
                callback.onFailure("HTTP " + code + " " + text.toString("UTF-8"));
            }
        } catch (Exception e) {
            callback.onFailure(String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
