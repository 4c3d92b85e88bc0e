/*
 * Sends HTTP requests through one shared OkHttp client. postAsync builds a form body and headers,
 * enqueues the call, and hands both outcomes to the main looper through one handler, so callers'
 * callbacks may touch the UI. A non-2xx status is turned into an error on the same path as a
 * network failure. getSyncString blocks the calling thread and either returns the body text or
 * throws.
 */
package com.norrevan.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttp client: a form POST whose result comes back on the main thread, and a blocking
 * GET of a text body.
 */
public class OkHttpUtil {
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread OkHttp
     * calls back on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResultCallback {
        void onError(Call call, Exception e);

        void onResponse(byte[] response);
    }

    /** Posts the params as a form (null values left out) with the headers. */
    public static void postAsync(String url, final ResultCallback callback, Map<String, String> params, Map<String, String> headers) {
        FormBody.Builder form = new FormBody.Builder();
        // params and headers must not be null, since their entries are iterated directly.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            request.addHeader(e.getKey(), e.getValue());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A status such as 404 becomes IOException("HTTP 404") and goes to onFailure
                    // below, so the caller sees it through onError.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read fully here on the OkHttp thread, because the response is
                    // closed in the finally block before the posted runnable runs.
                    final byte[] body = response.body().bytes();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Blocking GET of the body as text; call it off the main thread. */
    public static String getSyncString(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
