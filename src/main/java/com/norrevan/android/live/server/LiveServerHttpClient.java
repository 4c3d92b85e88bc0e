/*
 * Posts form requests to the live-room server and turns each JSON answer into a RoomInfoEntity or
 * a failure, delivered on the main thread. createRoom and getRoomInfo only build the form; post
 * sends it asynchronously through the shared OkHttpClient, parses the body on OkHttp's worker
 * thread and posts exactly one callback to the main looper. Failure codes are -1 for a network
 * error, -2 for an unreadable body, and otherwise the server's own code with its msg.
 */
package com.norrevan.android.live.server;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.config.Constants;
import com.norrevan.android.live.server.entity.RoomInfoEntity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Calls to the live-room server (on the shop's host under "live/"). It answers
 * {"code":200,"msg":...,"ret":{room}}; another code is a failure with msg. Callbacks run on the
 * main thread.
 */
public class LiveServerHttpClient {
    private static final String CREATE_ROOM_URL = Constants.DOMAIN + "live/room/create";
    private static final String ROOM_INFO_URL = Constants.DOMAIN + "live/room/info";

    /**
     * Created lazily; getInstance is synchronized so that two threads cannot each create a client.
     */
    private static LiveServerHttpClient instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface LiveServerHttpCallback<T> {
        void onSuccess(T t);

        void onFailed(int code, String errorMsg);
    }

    public static synchronized LiveServerHttpClient getInstance() {
        if (instance == null) {
            instance = new LiveServerHttpClient();
        }
        return instance;
    }

    /** Creates a room for the user logged in on activity's application. */
    public void createRoom(Activity activity, LiveServerHttpCallback<RoomInfoEntity> callback) {
        String token = ((BaseApplication) activity.getApplication()).__get_token();
        // A missing token is sent as an empty field rather than null.
        post(CREATE_ROOM_URL, new FormBody.Builder().add("token", token == null ? "" : token), callback);
    }

    /** The room by id (mode 0) or by one of its pull URLs (mode 1). */
    public void getRoomInfo(int mode, String value, LiveServerHttpCallback<RoomInfoEntity> callback) {
        FormBody.Builder params = new FormBody.Builder().add(mode == 1 ? "pullUrl" : "roomid", value == null ? "" : value);
        post(ROOM_INFO_URL, params, callback);
    }

    private void post(String url, FormBody.Builder params, final LiveServerHttpCallback<RoomInfoEntity> callback) {
        // Made for each call; posting through it moves every callback from OkHttp's worker thread
        // to the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(params.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(-1, "网络异常，请稍后重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code;
                final String msg;
                RoomInfoEntity room = null;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The code in the body wins, and the HTTP status is used only when the JSON
                    // has no numeric code; for example, HTTP 500 with body {"msg":"x"} gives code
                    // 500 and msg "x".
                    code = json.optInt("code", response.code());
                    msg = json.optString("msg");
                    if (code == 200) {
                        // Only code 200 reads ret; a missing or non-object ret throws here and
                        // ends as the -2 parse failure.
                        room = new Gson().fromJson(json.getJSONObject("ret").toString(), RoomInfoEntity.class);
                    }
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(-2, "数据解析错误");
                        }
                    });
                    return;
                }
                final RoomInfoEntity result = room;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailed(code, msg);
                        }
                    }
                });
            }
        });
    }
}
