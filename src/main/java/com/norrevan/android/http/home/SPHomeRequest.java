/*
 * Sends the home screens' form-encoded POST requests through one shared HTTP client and turns each
 * JSON reply into a callback. Each public method builds its form and picks a result parser, then
 * post enqueues the call. On the client's worker thread the reply is checked and parsed, and the
 * success or failure listener is posted to the main looper. Failures carry code -1 for a network
 * error or a missing status, the server's status for a refusal, and -2 for an unreadable reply or
 * a result of the wrong shape.
 */
package com.norrevan.android.http.home;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrevan.android.config.Constants;
import com.norrevan.android.http.base.SPFailuredListener;
import com.norrevan.android.http.base.SPSuccessListener;
import com.norrevan.android.model.SPProduct;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The home screens' shop API calls. The server answers {"status":1,"msg":...,"result":...}; any
 * other status is a refusal whose msg is handed to the failure listener. Listeners run on the main
 * thread.
 */
public class SPHomeRequest {
    private static final String DZP_URL = Constants.DOMAIN + "api/lottery/wheel";
    private static final String MAP_URL = Constants.DOMAIN + "api/merchant/nearby";
    private static final String SEARCH_URL = Constants.DOMAIN + "api/goods/search";

    /**
     * A single client for all calls lets connections and threads be reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private interface ResultParser {
        Object parse(JSONObject json) throws Exception;
    }

    /**
     * Requires "result" to be a JSON object; anything else throws and ends as the -2 failure.
     */
    private static final ResultParser RESULT_OBJECT = new ResultParser() {
        @Override
        public Object parse(JSONObject json) throws Exception {
            return json.getJSONObject("result");
        }
    };

    /** The prize wheel: "get" its vouchers, images and ad params; "set" the prize at position. */
    public static void getDZPData(String token, String act, int position, SPSuccessListener success, SPFailuredListener failure) {
        // A null token is sent as an empty field.
        FormBody.Builder params = new FormBody.Builder()
                .add("token", token == null ? "" : token)
                .add("act", act)
                .add("position", String.valueOf(position));
        post(DZP_URL, params, RESULT_OBJECT, success, failure);
    }

    /** Merchants near location, a JSON {"lat":..,"lon":..}; the result holds "poss". */
    public static void getMapData(String location, SPSuccessListener success, SPFailuredListener failure) {
        FormBody.Builder params = new FormBody.Builder().add("location", location);
        post(MAP_URL, params, RESULT_OBJECT, success, failure);
    }

    /** Products whose name holds key, as an ArrayList of SPProduct. */
    public static void getSearchData(String key, SPSuccessListener success, SPFailuredListener failure) {
        FormBody.Builder params = new FormBody.Builder().add("key", key);
        post(SEARCH_URL, params, new ResultParser() {
            @Override
            public Object parse(JSONObject json) throws Exception {
                // The TypeToken subclass carries the generic type ArrayList<SPProduct>, so Gson
                // builds SPProduct elements. A result that is not an array throws and becomes -2.
                return new Gson().fromJson(json.getJSONArray("result").toString(),
                        new TypeToken<ArrayList<SPProduct>>() {}.getType());
            }
        }, success, failure);
    }

    private static void post(String url, FormBody.Builder params, final ResultParser parser,
                             final SPSuccessListener success, final SPFailuredListener failure) {
        Request request = new Request.Builder().url(url).post(params.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(failure, "网络异常，请稍后重试", -1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final String msg = json.optString("msg");
                    // A reply without status counts as -1, the same code as a network failure.
                    int status = json.optInt("status", -1);
                    if (status != 1) {
                        fail(failure, msg, status);
                        return;
                    }
                    // Parsing runs here on the worker thread; only the listener call moves to the
                    // main thread.
                    final Object result = parser.parse(json);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            success.onRespone(msg, result);
                        }
                    });
                } catch (Exception e) {
                    fail(failure, "数据解析错误", -2);
                }
            }
        });
    }

    /**
     * Posting keeps failure callbacks on the main thread as well, so listeners can update views
     * directly.
     */
    private static void fail(final SPFailuredListener failure, final String msg, final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failure.onRespone(msg, code);
            }
        });
    }
}
