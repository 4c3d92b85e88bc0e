package com.netease.neliveplayer.upload;

/**
 * One row of the upload_log table.
 */
public class UploadLogEntry {
    public int id;
    public String sdkInfo;
    public String sdkLog;
    public int status;
    public String createTime;
}
