package com.norrevan.android.task;

/**
 * Represents a time-consuming operation that can be reported with progress.
 */
public interface ProgressCallable<T> {

    /**
     * Computes a result or throws an exception.
     * @param progressListener The listener is used to signal progress back to the caller.
     * @return The computed result.
     * @throws Exception if unable to compute a result
     */
    T call(IProgressListener progressListener) throws Exception;
}
