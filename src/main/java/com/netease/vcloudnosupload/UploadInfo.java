package com.netease.vcloudnosupload;

/** Where an upload goes: filled by the upload init request when any field is empty. */
public class UploadInfo {
    public String uploadToken;
    public String uploadBucketName;
    public String uploadObjectName;
}
