package com.netease.vcloudnosupload;

import com.netease.cloud.nos.android.exception.InvalidParameterException;

import java.io.File;
import java.util.List;

import org.json.JSONException;

/**
 * Upload of a file to cloud storage and query of what was uploaded. UploadBuilder.build gives the
 * implementation.
 */
public abstract class VcloudUpload {

    /** Uploads the file, resuming from oldUploadContext when given; returns its URL or null. */
    public abstract String uploadFile(File file, String oldUploadContext, UploadInfo info,
                                      UploadCallBack callBack) throws JSONException, InvalidParameterException;

    public abstract void cancelTask();

    public abstract void uploadQuery(List<String> objectNames, QueryCallBack callBack);
}
