package com.netease.vcloudnosupload.http;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** JSON requests to the upload service: synchronous, or on a worker thread with a callback. */
public class VcloudHttpEngine {

    private static final VcloudHttpEngine INSTANCE = new VcloudHttpEngine();

    /**
     * Created by init; execute must not be called before it.
     */
    private ExecutorService executor;

    public interface VcloudHttpCallback {
        /** code is the HTTP status (-1 when no answer came); e is the failure, if any. */
        void onResponse(String response, int code, Throwable e);
    }

    public static VcloudHttpEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (executor == null) {
            // One worker, so requests run one at a time in the order they were submitted.
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /** Posts body as a JSON object; a failed connection gives code -1 and no text. */
    public HttpWrapper.HttpResult<String> postDataToServer(String url, Map<String, String> headers,
                                                           Map<String, Object> body) {
        try {
            return HttpWrapper.post(url, headers, new JSONObject(body).toString());
        } catch (IOException e) {
            HttpWrapper.HttpResult<String> result = new HttpWrapper.HttpResult<>();
            // obj stays null here, so callers check code first.
            result.code = -1;
            return result;
        }
    }

    /** Posts body on the worker thread and answers there. */
    public void execute(final String url, final Map<String, String> headers, final String body,
                        final VcloudHttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpWrapper.HttpResult<String> result = HttpWrapper.post(url, headers, body);
                    // Runs on the worker thread; answers that are not 2xx arrive here too, with
                    // their code.
                    callback.onResponse(result.obj, result.code, null);
                } catch (IOException e) {
                    // Only an IOException becomes -1, and the callback receives the exception.
                    callback.onResponse(null, -1, e);
                }
            }
        });
    }
}
