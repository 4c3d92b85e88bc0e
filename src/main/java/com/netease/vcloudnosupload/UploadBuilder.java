package com.netease.vcloudnosupload;

import android.content.Context;

/**
 * Account, upload settings and the optional fields of the upload init request. Strings left null
 * and ids left at -1 are not sent.
 */
public class UploadBuilder {

    public String appkey;
    public String accid;
    public String token;

    /**
     * 128 * 1024 = 131072 bytes per chunk.
     */
    public int chunkSize = 128 * 1024;
    public int chunkRetryTime = 2;
    public int connectionTimeout = 10000;
    public int soTimeout = 30000;

    public String originFileName;
    public String uploadCallbackUrl;
    public String callbackUrl;
    public String userFileName;
    public String description;
    public String userDefInfo;
    public int typeId = -1;
    public int presetId = -1;
    public int watermarkId = -1;

    public VcloudUpload build(Context context) {
        return new VcloudUploadIml(context, this);
    }
}
