// Stand-in for the cloud-storage (NOS) Android client: a resumable chunked upload over HTTP(S).
package com.netease.cloud.nos.android.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cloud.nos.android.exception.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Sends the file in chunks to host/bucket/object (host: the system property vcloud.upload.host).
 * The first chunk opens an upload context on the server; a later upload given that context asks
 * the server how far it got and goes on from there.
 */
public class WanAccelerator {

    private static volatile AcceleratorConf conf = new AcceleratorConf();

    public static void setConf(AcceleratorConf newConf) {
        conf = newConf;
    }

    public static UploadTaskExecutor putFileByHttps(Context context, final File file, final Object fileParam,
                                                    final String uploadContext, final WanNOSObject object,
                                                    final Callback callback) throws InvalidParameterException {
        if (file == null || !file.isFile()) {
            throw new InvalidParameterException("no file to upload: " + file);
        }
        if (TextUtils.isEmpty(object.bucket) || TextUtils.isEmpty(object.object) || TextUtils.isEmpty(object.token)) {
            throw new InvalidParameterException("bucket, object and upload token are needed");
        }
        final AcceleratorConf c = conf;
        final UploadTaskExecutor executor = new UploadTaskExecutor();
        executor.start(new Callable<CallRet>() {
            @Override
            public CallRet call() {
                return upload(c, file, fileParam, uploadContext, object, callback, executor);
            }
        });
        return executor;
    }

    private static CallRet upload(AcceleratorConf c, File file, Object fileParam, String oldContext,
                                  WanNOSObject object, Callback callback, UploadTaskExecutor executor) {
        String context = null;
        CallRet ret;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            String url = System.getProperty("vcloud.upload.host", "https://nos.netease.com") + "/"
                    + object.bucket + "/" + URLEncoder.encode(object.object, "UTF-8");
            long total = file.length();
            long offset = 0;
            if (!TextUtils.isEmpty(oldContext)) {
                String[] answer = send(c, "GET", url + "?context=" + URLEncoder.encode(oldContext, "UTF-8"),
                        object.token, null, 0);
                if ("200".equals(answer[0])) {
                    context = oldContext;
                    offset = new JSONObject(answer[1]).getLong("offset");
                }
            }
            byte[] chunk = new byte[c.chunkSize];
            while (true) {
                if (executor.canceled) {
                    ret = new CallRet(fileParam, context, 0, "", "", "canceled", null);
                    callback.onCanceled(ret);
                    return ret;
                }
                int n = (int) Math.min(chunk.length, total - offset);
                in.seek(offset);
                in.readFully(chunk, 0, n);
                boolean last = offset + n >= total;
                String query = "?offset=" + offset + "&complete=" + last
                        + (context == null ? "" : "&context=" + URLEncoder.encode(context, "UTF-8"));
                String[] answer = null;
                for (int tries = 0; answer == null; tries++) {
                    try {
                        answer = send(c, "POST", url + query, object.token, chunk, n);
                    } catch (IOException e) {
                        if (tries >= c.chunkRetryCount) {
                            throw e;
                        }
                    }
                }
                if (!"200".equals(answer[0])) {
                    ret = new CallRet(fileParam, context, Integer.parseInt(answer[0]), "", "", answer[1], null);
                    callback.onFailure(ret);
                    return ret;
                }
                JSONObject json = new JSONObject(answer[1]);
                if (context == null) {
                    context = json.getString("context");
                    callback.onUploadContextCreate(fileParam, oldContext, context);
                }
                offset = json.getLong("offset");
                callback.onProcess(fileParam, offset, total);
                if (last) {
                    ret = new CallRet(fileParam, context, 200, json.optString("requestID"),
                            json.optString("callbackRetMsg"), answer[1], null);
                    callback.onSuccess(ret);
                    return ret;
                }
            }
        } catch (Exception e) {
            // No answer (or an unreadable one): 799, a failure the caller may resume from.
            ret = new CallRet(fileParam, context, 799, "", "", e.toString(), e);
            callback.onFailure(ret);
            return ret;
        }
    }

    /** Returns {status code, response text}. */
    private static String[] send(AcceleratorConf c, String method, String url, String token,
                                 byte[] body, int length) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(c.connectionTimeout);
            conn.setReadTimeout(c.soTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("x-nos-token", token);
            if (body != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body, 0, length);
                conn.getOutputStream().close();
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            return new String[]{String.valueOf(code), text.toString("UTF-8")};
        } finally {
            conn.disconnect();
        }
    }
}
