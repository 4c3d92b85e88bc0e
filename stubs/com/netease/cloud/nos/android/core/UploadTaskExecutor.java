// Stand-in for the cloud-storage (NOS) Android client: a running upload.
package com.netease.cloud.nos.android.core;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class UploadTaskExecutor {
    volatile boolean canceled;
    private FutureTask<CallRet> task;

    void start(Callable<CallRet> upload) {
        task = new FutureTask<>(upload);
        new Thread(task, "nos-upload").start();
    }

    /** Waits for the upload to end (after its last callback); null if the wait was interrupted. */
    public CallRet get() {
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    /** The upload stops before its next chunk and reports onCanceled. */
    public void cancel() {
        canceled = true;
    }
}
