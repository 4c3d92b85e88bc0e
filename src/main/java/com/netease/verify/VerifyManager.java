package com.netease.verify;

import android.content.Context;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.LSMediaRecord.lsMediaNative;
import com.netease.verify.ssl.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyManager {
    String tag = "VerifyManager";
    private String packageName;
    private String verifyUrl = "https://auth.example/sdkauth/shortvideo/dynamicauth";
    private final int timeoutMillis = 3000;
    VerifyStorage storage;
    public volatile boolean verifyState = false;
    final byte[] lock = new byte[0];

    // 私有构造函数，防止其它类构造
    private VerifyManager() {
    }

    // 内部类，用于保存唯一实例
    public static final class Holder {
        public static VerifyManager instance = new VerifyManager();
    }

    public final void init(Context context) {
        packageName = context.getPackageName();
        if (storage == null) {
            storage = new VerifyStorage(context);
        }
    }

    /**
     * Blocks the caller for up to timeoutMillis while the request runs on its own thread, then
     * returns whatever verifyState holds at that moment.
     */
    public final boolean verify(final String appKey) {

        // Once verifyState is true nothing in this class clears it except a non-200, non-501
        // response, so later calls skip the network.
        if (verifyState) {
            return true;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("AppKey", appKey);

        JSONObject object = new JSONObject();
        try {
            // Seconds, not milliseconds: 1700000000123 ms is sent as 1700000000.
            object.put("timestamp", System.currentTimeMillis() / 1000);
            object.put("AppID", packageName);
            object.put("mobilePlatform", "AOS");
            object.put("sdkName", "shortVideo");
            object.put("sdkVersion", "v1.1.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lsLogUtil.instance().i(tag, "verify request : " + verifyUrl + " AppKey: " + appKey + "  param: " + object.toString());

        HttpRequest request = new HttpRequest("POST", verifyUrl, object.toString(), new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                lsLogUtil.instance().i(tag, "verify response: " + s);
                // Runs on the request thread; verifyState must be set before notify so the waiting
                // caller sees the result.
                parseResponse(s, appKey);

                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onFailure(String msg) {
                lsLogUtil.instance().w(tag, "verify request onHttpError: " + msg);
                // On network failure the stored token decides, so a previously verified install
                // can still pass offline.
                checkLocalToken(appKey);

                synchronized (lock) {
                    lock.notify();
                }
            }
        });
        request.headers = headers;
        request.contentType = "application/json;charset=utf-8";

        Thread thread = new Thread(request);
        thread.start();

        // If the callback notifies before this thread enters wait, the notify is lost and the
        // caller waits the full timeout before reading verifyState.
        synchronized (lock) {
            lsLogUtil.instance().i(tag, "verify request wait");
            try {
                lock.wait(timeoutMillis);

                if (!verifyState) {
                    lsLogUtil.instance().i(tag, "verify timeout or failed");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A late callback can still set verifyState after this returns false; the next call then
        // returns true immediately.
        return verifyState;
    }

    /**
     * 根据服务器返回的数据设置本地数据
     *
     * @param response
     */
    private void parseResponse(String response, String appKey) {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.optInt("code", -1);

            // All three values are written before verifyState is set, so checkLocalToken never sees a
            // token without its gap and cycleTime from the same response.
            if (code == 200) {
                JSONObject retJson = json.getJSONObject("ret");
                long gap = retJson.getLong("gap");
                storage.prefs.edit().putLong("gap", gap).commit();
                long cycleTime = retJson.getLong("cycleTime");
                storage.prefs.edit().putLong("cycleTime", cycleTime).commit();
                String dPassword = retJson.getString("dPassword");
                storage.prefs.edit().putString("token", dPassword).commit();

                verifyState = true;
            } else if (code == 501) { // 重复鉴权，使用本地动态密码校验
                checkLocalToken(appKey);
            } else { // 失败则清空本地数据
                lsLogUtil.instance().e(tag, "verify failed code: " + code);
                storage.prefs.edit().remove("token").apply();
                storage.prefs.edit().remove("cycleTime").apply();
                storage.prefs.edit().remove("gap").apply();

                verifyState = false;
            }

        } catch (Exception e) {
            lsLogUtil.instance().e(tag, "parseResponse failed");
        }
    }

    /**
     * 获取本地动态密码并鉴权
     */
    boolean checkLocalToken(String appKey) {
        lsLogUtil.instance().i(tag, "checkLocalToken appKey : " + appKey);

        String token = storage.prefs.getString("token", null);
        // No stored token means local verification fails without touching verifyState.
        if (token == null) return false;

        long gap = storage.prefs.getLong("gap", 0L);
        long cycleTime = storage.prefs.getLong("cycleTime", 0L);
        // The token length is passed so the value computed from appKey, gap and cycleTime can be
        // compared with the stored one by equals.
        String lCurrentToken = lsMediaNative.getToken(appKey, gap, cycleTime, token.length());
        verifyState = token.equals(lCurrentToken);
        if (!verifyState)
            lsLogUtil.instance().e(tag, "checkLocalToken failed");
        else
            lsLogUtil.instance().i(tag, "checkLocalToken success ");

        return verifyState;
    }
}
