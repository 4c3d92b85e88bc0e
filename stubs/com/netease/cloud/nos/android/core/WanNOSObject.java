// Stand-in for the cloud-storage (NOS) Android client: the object an upload writes.
package com.netease.cloud.nos.android.core;

public class WanNOSObject {
    String bucket;
    String token;
    String object;

    public void setNosBucketName(String bucket) {
        this.bucket = bucket;
    }

    public void setUploadToken(String token) {
        this.token = token;
    }

    public void setNosObjectName(String object) {
        this.object = object;
    }
}
