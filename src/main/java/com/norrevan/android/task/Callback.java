/*
 * Single-method callback that hands one value of type T to its receiver.
 */
package com.norrevan.android.task;

public interface Callback<T> {
    void onCallback(T t);
}
