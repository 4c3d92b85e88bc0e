// Stand-in for the cloud-storage (NOS) Android client: a setting or upload parameter it refuses.
package com.netease.cloud.nos.android.exception;

public class InvalidParameterException extends Exception {
    public InvalidParameterException(String msg) {
        super(msg);
    }
}
