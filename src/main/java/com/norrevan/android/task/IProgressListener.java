package com.norrevan.android.task;

/**
 * This callback interface is used to signal progress.
 */
public interface IProgressListener {

    /**
     * Called with the current progress of the task.
     * @param progress the progress value
     */
    void onProgressChanged(int progress);
}
