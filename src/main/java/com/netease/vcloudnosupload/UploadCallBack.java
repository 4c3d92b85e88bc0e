package com.netease.vcloudnosupload;

import com.netease.cloud.nos.android.core.Callback;

/** Upload events: the storage client's callbacks plus the result of the upload init request. */
public interface UploadCallBack extends Callback {
    void onUploadInit(UploadInfo info);
}
