// Stand-in for the cloud-storage (NOS) Android client: a chunk size it refuses.
package com.netease.cloud.nos.android.exception;

public class InvalidChunkSizeException extends Exception {
    public InvalidChunkSizeException(String msg) {
        super(msg);
    }
}
