package com.norrevan.android.task;

/**
 * Represents a time-consuming operation.
 */
public interface AsyncCallable<T> {

    /**
     * Hands back the result through data, or the failure through exception, instead of returning
     * it.
     */
    void call(Callback<T> data, Callback<Exception> exception);
}
