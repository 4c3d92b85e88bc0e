// Stand-in for the Tencent X5 web view's ValueCallback: takes the files chosen for an upload.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
