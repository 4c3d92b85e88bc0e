/*
 * Uploads a local video file and queries upload results through the cloud video service and its
 * storage upload library. uploadFile asks the service's init endpoint for an upload token, bucket
 * and object name when the caller's UploadInfo lacks any of them. It then starts a resumable HTTPS
 * upload, relays the library's callbacks to the caller on the main thread, and blocks until the
 * task ends. The shared lock, taskEnded flag and executor field tie the blocking caller to the
 * callback thread and to cancelTask. uploadQuery posts a list of object names asynchronously and
 * reports the numeric ids the service returns.
 */
package com.netease.vcloudnosupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloud.nos.android.core.AcceleratorConf;
import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.cloud.nos.android.core.UploadTaskExecutor;
import com.netease.cloud.nos.android.core.WanAccelerator;
import com.netease.cloud.nos.android.core.WanNOSObject;
import com.netease.cloud.nos.android.exception.InvalidChunkSizeException;
import com.netease.cloud.nos.android.exception.InvalidParameterException;
import com.netease.cloud.nos.android.utils.Util;
import com.netease.vcloudnosupload.http.HttpWrapper;
import com.netease.vcloudnosupload.http.VcloudHttpEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云点播直播上传实现类
 */
public class VcloudUploadIml extends VcloudUpload {

    private static final String LOGTAG = "VcloudUpload";
    /**
     * Prefix of the address uploadFile returns on success; the bucket, a slash and the object name
     * are appended to it.
     */
    private final String HOST_NOS = "http://nos.netease.com/";
    // The system property vcloud.upload.host (e.g. http://127.0.0.1:8080) points the upload
    // service elsewhere; the storage client reads the same setting.
    private final String HOSTNAME = System.getProperty("vcloud.upload.host", "https://vcloud.163.com");
    /**
     * Both paths are appended to HOSTNAME to form the init and query request URLs.
     */
    private final String UPLOADINIT = "/app/vod/upload/init";
    private final String UPLOADQUERY = "/app/vod/video/query";

    private Context mContext;
    private UploadBuilder builder;
    private WanNOSObject wanNOSObject;
    /**
     * Holds the running upload task so cancelTask can reach it; each terminal callback sets it
     * back to null.
     */
    private UploadTaskExecutor executor;
    /**
     * Monitor shared by uploadFile, which waits on it, and the terminal callbacks, which set
     * taskEnded and notify.
     */
    private Object lock;
    // Set under lock by the terminal callback of the running upload, which uploadFile waits for.
    private boolean taskEnded;
    /**
     * Bound to the main looper, so every UploadCallBack method except onUploadInit runs on the UI
     * thread.
     */
    private Handler mainThreadHandler;

    /**
     * Each setter sits in its own try block, so a value the library rejects only prints a stack
     * trace and leaves that one setting as AcceleratorConf had it, while the others still apply.
     */
    @SuppressWarnings("unused")
    protected VcloudUploadIml(Context context, UploadBuilder builder) {
        this.mContext = context;
        this.builder = builder;
        VcloudHttpEngine.getInstance().init(context);
        mainThreadHandler = new Handler(Looper.getMainLooper());
        lock = new Object();
        AcceleratorConf conf = new AcceleratorConf();
        try {
            conf.setChunkSize(builder.chunkSize);
        } catch (InvalidChunkSizeException e) {
            e.printStackTrace();
        }
        try {
            conf.setChunkRetryCount(builder.chunkRetryTime);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        try {
            conf.setConnectionTimeout(builder.connectionTimeout);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        try {
            conf.setSoTimeout(builder.soTimeout);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        conf.setRefreshInterval(7200000L);  //设置定时器时间间隔为2小时
        conf.setMonitorInterval(120000L);  //设置监测时间间隔为2分钟
        // Installed through a static call, so the settings are not tied to this instance and a
        // later instance's constructor replaces them.
        WanAccelerator.setConf(conf);
    }

    /**
     * Runs synchronously and blocks until the upload ends, so it must not run on the main thread
     * whose handler delivers the callbacks. It returns the object's address on success and null on
     * any init error or failed upload. JSON errors in the init response are thrown to the caller.
     */
    @Override
    public String uploadFile(final File file, String oldUploadContext,
                             UploadInfo info, final UploadCallBack uploadCb) throws JSONException, InvalidParameterException {
        // A null info gets a fresh UploadInfo, so the init request below always runs in that case.
        final UploadInfo uploadInfo = info == null ? new UploadInfo() : info;
        // Init runs when any one of token, bucket or object name is empty; all three must be set
        // for the caller's values to be used as they are.
        if (TextUtils.isEmpty(uploadInfo.uploadToken) ||
                TextUtils.isEmpty(uploadInfo.uploadBucketName) ||
                TextUtils.isEmpty(uploadInfo.uploadObjectName)) {
            Map<String, String> header = new HashMap<>();
            header.put("AppKey", builder.appkey);
            header.put("Accid", builder.accid);
            header.put("Token", builder.token);
            header.put("Content-Type", "application/json");
            // 获取上传token
            String url = HOSTNAME + UPLOADINIT;
            // The request body holds the fields from getVideoParamBody, and the auth headers above
            // are taken from the builder.
            HttpWrapper.HttpResult<String> result = VcloudHttpEngine.getInstance().postDataToServer(url,
                    header, getVideoParamBody(file));
            if (result.code != 200) {
                // An HTTP failure passes the HTTP status as the code with an empty message.
                sendInitError(uploadCb, result.code, "");
                Log.e(LOGTAG, "upload init error, code=" + result.code);
                return null;
            }
            String tokenResult = result.obj;
            if (TextUtils.isEmpty(tokenResult)) {
                sendInitError(uploadCb, result.code, "upload init error, response empty");
                Log.e(LOGTAG, "upload init error, response empty");
                return null;
            }
            JSONObject json = new JSONObject(tokenResult);
            // getInt and getString throw JSONException if the key is missing, which ends this
            // method with that exception.
            int code = json.getInt("code");
            if (code != 200) {
                String msg = json.getString("msg"); //错误消息
                Log.e(LOGTAG, msg);
                sendInitError(uploadCb, code, msg);
                return null;
            }
            //成功
            JSONObject response = json.getJSONObject("ret");
            // A key missing from ret leaves the caller's value in place, which may still be empty.
            if (response.has("xNosToken")) {
                uploadInfo.uploadToken = response.getString("xNosToken");  //nos上传token
            }
            if (response.has("bucket")) {
                uploadInfo.uploadBucketName = response.getString("bucket");  //nos上传bucket
            }
            if (response.has("object")) {
                uploadInfo.uploadObjectName = response.getString("object");  //nos上传路径
            }
        }
        // Replaced on every call, so only the most recent upload's object is kept in this field.
        wanNOSObject = new WanNOSObject();
        wanNOSObject.setNosBucketName(uploadInfo.uploadBucketName);
        wanNOSObject.setUploadToken(uploadInfo.uploadToken);
        wanNOSObject.setNosObjectName(uploadInfo.uploadObjectName);
        if (uploadCb != null) {
            // Called directly on the caller's thread, before the upload starts, with the resolved
            // token, bucket and object name.
            uploadCb.onUploadInit(uploadInfo);
        }
        // Reset before the task starts, because its callbacks may set it before putFileByHttps
        // returns.
        taskEnded = false;
        UploadTaskExecutor task = executor = WanAccelerator.putFileByHttps(mContext, file, file.getAbsolutePath(), oldUploadContext,
                wanNOSObject, new Callback() {
            @Override
            public void onUploadContextCreate(final Object fileParam, final String oldUploadContext,
                                              final String newUploadContext) {
                Log.d(LOGTAG, "context create: " + fileParam + ",oldUploadContext:" + oldUploadContext + ", newUploadContext: " + newUploadContext);
                // Saves the new resume context under fileParam's string form, so a later call can
                // resume from it.
                Util.setData(mContext, fileParam.toString(), newUploadContext);
                if (uploadCb != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCb.onUploadContextCreate(fileParam, oldUploadContext, newUploadContext);
                        }
                    });
                }
            }

            @Override
            public void onProcess(final Object fileParam, final long current, final long total) {
                if (uploadCb != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCb.onProcess(fileParam, current, total);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final CallRet ret) {
                Log.d(LOGTAG, "on success: " + ret.getHttpCode() + ", msg:" + ret.getResponse() + ", context:" + ret.getUploadContext() + ", param:" + ret.getFileParam() + ", callbackMsg: " + ret.getCallbackRetMsg());
                // Cleared so that cancelTask is a no-op once the task has finished; taskEnded,
                // set under the lock before notify, ends the wait in uploadFile.
                executor = null;
                synchronized (lock) {
                    taskEnded = true;
                    lock.notify();
                }
                if (uploadCb != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCb.onSuccess(ret);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final CallRet ret) {
                int code = ret.getHttpCode();
                Log.d(LOGTAG, "onFailure code: " + code + ", msg:" + ret.getResponse());
                // Failures with 403, 799 or 520 keep the saved resume context. Any other code
                // clears it by storing an empty string under the file's absolute path, which is
                // the value passed to putFileByHttps as its third argument.
                if (code != 403 && code != 799 && code != 520) {//不重试的failure事件清除本地断点信息
                    Util.setData(mContext, file.getAbsolutePath(), "");
                }
                executor = null;
                synchronized (lock) {
                    taskEnded = true;
                    lock.notify();
                }
                if (uploadCb != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCb.onFailure(ret);
                        }
                    });
                }
            }

            @Override
            public void onCanceled(final CallRet ret) {
                Log.d(LOGTAG, "on calceled code: " + ret.getHttpCode() + ", msg:" + ret.getResponse());
                executor = null;
                synchronized (lock) {
                    taskEnded = true;
                    lock.notify();
                }
                if (uploadCb != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadCb.onCanceled(ret);
                        }
                    });
                }
            }
        });
        // get blocks until the task returns its result; the wait below then also makes sure the
        // terminal callback has run.
        CallRet httpRet = task.get();
        // taskEnded is set by onSuccess, onFailure or onCanceled before they notify, even when
        // they run before putFileByHttps has returned. Checking it under the lock skips the wait
        // when the callback already ran, so a notify sent before wait cannot be missed. An
        // interrupt just ends the wait.
        synchronized (lock) {
            if (!taskEnded) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // A null result returns null without a retry.
        if (httpRet != null) {
            Log.e(LOGTAG, "http get code: " + httpRet.getHttpCode() + ", https get method result: " + httpRet.getResponse());
            // Success needs both an OK status and a non-empty callback message from the storage
            // side. For example, bucket b and object v.mp4 give HOST_NOS followed by b/v.mp4.
            if (httpRet.isOK() && !TextUtils.isEmpty(httpRet.getCallbackRetMsg())) {
                return HOST_NOS + uploadInfo.uploadBucketName + "/" + uploadInfo.uploadObjectName;
            } else {
               if (httpRet.getHttpCode() == 403 && info != null) {
                   // A 403 retries the whole flow once with no resume context and no upload info,
                   // which forces a fresh init request and new token, bucket and object. A 403 in
                   // that retry (info null: its token was just issued) ends the upload with null.
                   return uploadFile(file, null, null, uploadCb);
               }
            }
        }
        return null;
    }

    /**
     * Reports an init failure to the caller on the main thread as a CallRet holding only the code
     * and message. It does nothing when there is no callback.
     */
    private void sendInitError(final UploadCallBack uploadCb, final int code, final String msg) {
        if (uploadCb == null) {
            return;
        }
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadCb.onFailure(new CallRet(null, "", code, "", "", msg, null));
            }
        });
    }

    /**
     * Has no effect before an upload starts or after its terminal callback has cleared executor.
     */
    @Override
    public void cancelTask() {
        if (executor != null) {
            executor.cancel();
        }
    }

    /**
     * Builds the init request body. A null string field or an int field equal to -1 is left out.
     * originFileName falls back to the file's own name, so a file at /sdcard/a.mp4 with no
     * originFileName sends a.mp4.
     */
    private Map<String, Object> getVideoParamBody(File f) {
        Map<String, Object> params = new HashMap<>();
        // set params
        if (builder.originFileName != null) {
            params.put("originFileName", builder.originFileName);
        } else {
            params.put("originFileName", f.getName());
        }
        if (builder.uploadCallbackUrl != null) {
            params.put("uploadCallbackUrl", builder.uploadCallbackUrl);
        }
        if (builder.callbackUrl != null) {
            params.put("callbackUrl", builder.callbackUrl);
        }
        if (builder.userFileName != null) {
            params.put("userFileName", builder.userFileName);
        }
        if (builder.typeId != -1) {
            params.put("typeId", builder.typeId);
        }
        if (builder.presetId != -1) {
            params.put("presetId", builder.presetId);
        }
        if (builder.description != null) {
            params.put("description", builder.description);
        }
        if (builder.watermarkId != -1) {
            params.put("watermarkId", builder.watermarkId);
        }
        if (builder.userDefInfo != null) {
            params.put("userDefInfo", builder.userDefInfo);
        }
        return params;
    }

    /**
     * Returns at once. The callback gets either a list of ids or an error text, from the HTTP
     * engine's callback rather than through the main thread handler.
     */
    @Override
    public void uploadQuery(List<String> list, final QueryCallBack callback) {
        Map<String, String> header = new HashMap<>();
        header.put("AppKey", builder.appkey);
        header.put("Accid", builder.accid);
        header.put("Token", builder.token);
        header.put("Content-Type", "application/json");
        // 查询上传结果
        String url = HOSTNAME + UPLOADQUERY;
        // Sent as a JSON object whose objectNames key holds the given names as an array.
        JSONArray jsonArray = new JSONArray(list);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("objectNames", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VcloudHttpEngine.getInstance().execute(url, header, jsonObject.toString(), new VcloudHttpEngine.VcloudHttpCallback() {
            @Override
            public void onResponse(String response, int code, Throwable e) {
                if (code == 200 && e == null) {
                    try {
                        JSONObject resObj = new JSONObject(response);
                        int resCode = resObj.getInt("code");
                        if (resCode == 200) {
                            JSONObject retObj = resObj.getJSONObject("ret");
                            List<Integer> list = new ArrayList<Integer>();
                            JSONArray listArray = retObj.getJSONArray("list");
                            // Each entry adds its imgId if present, otherwise its vid. Entries
                            // with neither key, or null entries, add nothing, so the result can be
                            // shorter than the request. A non-object entry makes the cast throw,
                            // which the catch below reports through onFail.
                            for (int i = 0; i < listArray.length(); i++) {
                                JSONObject obj = (JSONObject)listArray.opt(i);
                                if (obj != null) {
                                    if (obj.has("imgId")) {
                                        list.add(obj.optInt("imgId"));
                                    } else if (obj.has("vid")) {
                                        list.add(obj.optInt("vid"));
                                    }
                                }
                            }
                            callback.onSuc(list);
                        } else {
                            String error = resObj.getString("msg");
                            callback.onFail(error);
                        }
                    } catch (Exception e1) {
                        callback.onFail(e1.toString());
                    }
                } else {
                    // Prefers the engine's exception text; otherwise it reports the HTTP status,
                    // for example "http code: 500".
                    callback.onFail(e != null ? e.toString() : "http code: " + code);
                }
            }
        });
    }
}
