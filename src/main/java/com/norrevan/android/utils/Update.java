/*
 * Checks a version address for a newer build and offers to install it. checkUpdate enqueues a GET,
 * parses the reply off the main thread, then posts the version comparison to the main looper. A
 * higher version code opens a dialog whose confirm button starts download, which streams the
 * package to a file and posts an install intent. Background callbacks reach the UI only through
 * the handler, either directly or through toast.
 */
package com.norrevan.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norrevan.android.Json_Module.Medium_Module;
import com.norrevan.android.config.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Asks the version address for the newest version ({"status":..,"data":{"version_code":..,
 * "release_date":..,"url":<apk>}}); when it is above this app's version code, offers to download the
 * package into the save folder and then opens it for installing.
 */
public class Update {
    private final Context mContext;
    private final String checkUrl;
    private final String savePath;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * All UI work from OkHttp's background callbacks is posted through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Update(Context context, String checkUrl, String savePath) {
        this.mContext = context;
        this.checkUrl = checkUrl;
        this.savePath = savePath;
    }

    public void checkUpdate() {
        checkUpdate(false);
    }

    /** With showLatest, also says so when there is nothing new or the check fails. */
    public void checkUpdate(final boolean showLatest) {
        client.newCall(new Request.Builder().url(checkUrl).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (showLatest) {
                    toast("检查更新失败");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    // The version code is read through the Gson model and trimmed before parsing,
                    // so " 12 " becomes 12; the package url is read separately from the raw JSON's
                    // data object, and optString gives "" when it is absent.
                    Medium_Module module = new Gson().fromJson(body, Medium_Module.class);
                    final int code = Integer.parseInt(module.get_data().get_version_code().trim());
                    final String date = module.get_data().get_release_date();
                    final String url = new JSONObject(body).getJSONObject("data").optString("url");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread so the dialog or toast can be shown; e.g. a
                            // reply code of 13 against an installed 12 opens the notice, while 12
                            // or lower only toasts when showLatest is set.
                            if (code > CommonTools.getVersionCode(mContext)) {
                                showNotice(code, date, url);
                            } else if (showLatest) {
                                CommonTools.showShortToast(mContext, "已经是最新版本");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while parsing, such as a non-numeric code or a missing data
                    // object, is reported only when showLatest asks for feedback; a silent check
                    // stays silent.
                    if (showLatest) {
                        toast("检查更新失败");
                    }
                }
            }
        });
    }

    private void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonTools.showShortToast(mContext, text);
            }
        });
    }

    private void showNotice(final int code, String date, final String url) {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage("新版本(" + code + ")" + (date == null ? "" : "，发布于" + date) + "，是否下载更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is named after the app name and the new version code, so each
                        // version gets its own file in savePath.
                        download(url, new File(savePath, Constants.APP_NAME + "_" + code + ".apk"));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download(String url, final File apk) {
        // Called from the dialog's button, hence on the main thread, so this toast needs no
        // handler post.
        CommonTools.showShortToast(mContext, "正在下载新版本…");
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Creates the save folder if it doesn't exist yet; the body is then copied in
                    // 8 KB chunks.
                    apk.getParentFile().mkdirs();
                    InputStream in = response.body().byteStream();
                    FileOutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            // The new-task flag lets the installer be started from mContext even
                            // when it is not an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    // Network errors, non-2xx statuses (turned into IOException above) and file
                    // write errors all end here.
                    toast("下载失败");
                } finally {
                    response.close();
                }
            }
        });
    }
}
